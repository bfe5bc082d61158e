/*
 * Fetches the program detail for one item code.
 */
package com.lanvezo.Epg;

import com.eltelin.BCTI_Program;

public interface IEpgDetailPage {
    BCTI_Program GetItemDetail(String strItemCode);
}
