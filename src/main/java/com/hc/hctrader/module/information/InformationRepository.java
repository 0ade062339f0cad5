/*
 * Bridges the local InformationStore and the remote API for notification entries. syncUnread
 * refreshes the stored id list from the server. queryInformation returns a page from the store
 * after filling it in from the server. markRead writes the read flag. Each call that opens a store
 * closes it before returning.
 */
package com.hc.hctrader.module.information;

import android.content.Context;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.database.InformationStore;
import com.lk.api.RemoteApiClient;
import com.lk.base.quote.Session;
import com.lk.model.Execution;
import com.lk.model.Response;

import java.util.ArrayList;
import java.util.List;

public class InformationRepository {

    public static List<Execution> queryInformation(Context context, int offset, int count) {
        InformationStore store = new InformationStore(context);
        List<Execution> items = store.open().getPage(offset, count);
        // Only entries whose isCancelled() is false are fetched from the server; if none qualify,
        // the stored page is returned as is.
        List<Integer> idList = new ArrayList<>();
        for (Execution execution : items) {
            if (!execution.isCancelled()) {
                idList.add(execution.getTradeId());
            }
        }

        if (idList.size() == 0) {
            store.close();
        } else {
            Session session = AppSettings.getInstance().checkSession(null);
            RemoteApiClient client = RemoteApiClient.getInstance();
            Response<List<Execution>> response = client.getNotificationsByIds(session, idList);

            // On success each returned entry overwrites its row, and the page is read again so
            // callers see the new fields. On failure the first read is returned unchanged.
            if (response.isSuccess()) {
                for (Execution execution : response.getData()) {
                    store.update(execution.getTradeId(), execution.getSymbol(), execution.getRemark(),
                            execution.getAccount(), execution.getTradeTime().getTime());
                }

                items = store.getPage(offset, count);
            }

            store.close();
        }
        return items;
    }

    public static void markRead(Context context, int id, boolean value) {
        new InformationStore(context).open().updateRead(id, value).close();
    }

    /**
     * Asks the server for notice ids posted since the saved timestamp, which is read and advanced
     * before the request, and put back when the request fails.
     */
    public static boolean syncUnread() {
        long postedAt = AppSettings.getInstance().getAndUpdatePostedAt();
        Session session = AppSettings.getInstance().checkSession(null);
        Response<int[]> response = RemoteApiClient.getInstance().getNoticeIds(session, postedAt);
        if (response.isSuccess()) {
            InformationStore store = new InformationStore(AppSettings.getInstance().getContext());
            int[] idList = response.getData();
            store.open().deleteAll(idList).insertAll(idList).close();
        } else {
            AppSettings.getInstance().saveInformationPostedAt(postedAt);
        }
        // Returns true only for a successful response carrying at least one id. An empty success
        // still keeps the advanced timestamp, since it is restored only on failure.
        return response.isSuccess() && response.getData().length > 0;
    }
}
