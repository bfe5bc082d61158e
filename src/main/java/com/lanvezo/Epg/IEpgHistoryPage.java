/*
 * Contract for a history page: a result Handler plus history entries as string-keyed maps, where
 * reading the entries may throw IOException.
 */
package com.lanvezo.Epg;

import android.os.Handler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IEpgHistoryPage {

    void SetHandler(Handler handler);

    List<Map<String, Object>> getHistoryItemList() throws IOException;
}
