/*
 * Contract for the play page: look up a play URL per episode index, synchronously or not, and
 * deliver item details to an observer.
 */
package com.lanvezo.Epg;

public interface IEpgPlayPage {
    public String GetPlayInfo(String strItemCode, int nEpisodenIndex, boolean bAsync);
    public void GetItemDetail(String strItemCode, EpgPlayPage.IEpgPlayPageObserver observer);
}
