/*
 * Background work that sends cart items not yet reported. It opens the cart store and loads its
 * items. For each item whose tagText is blank, it builds a request with user info and a single
 * "create" record for that item, marks the item "create" in the store, and sends the request.
 * Items already tagged are skipped, so a later run only sends new ones. After the loop it closes
 * the store's helper and returns success.
 */
package fenralix.app.worker;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

import api.AdsConfigProvider;
import app.cart.CartStore;
import app.model.CartRequest;
import app.model.OrderItem;
import app.model.CartInfoRecord;
import app.render.PageRenderer;

/**
 * 태그가 비어 있는 장바구니 항목마다 "create" 정보를 만들어 전달하는 {@link Worker}.
 */
public final class SendCartInfoWorker extends Worker {
    public SendCartInfoWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }
    @Override public ListenableWorker.Result doWork() {
        // 장바구니 정보 가져옴
        CartStore cartStore = new CartStore(getApplicationContext());
        cartStore.open();

        // 장바구니에 담긴 주문리스트 불러오기
        ArrayList<OrderItem> itemList = cartStore.loadItems();
        for (OrderItem item : itemList) {
            if (!PageRenderer.isNonBlank(item.tagText)) {
                Context context = getApplicationContext();
                CartRequest parameters = PageRenderer.buildUserInfo(context);
                // 주문 정보 데이터
                ArrayList<CartInfoRecord> obj = new ArrayList<>();
                // The record is built with an empty string as its second argument and "create" as
                // its action.
                CartInfoRecord order = PageRenderer.buildShareRecord(item, "", context, cartStore, "create");
                obj.add(order);
                // The tag is set and saved before the request is sent, so this item is skipped on
                // later runs.
                item.tagText = "create";
                cartStore.updateLoggedState(item);
                parameters.setCartInfo(obj);
                AdsConfigProvider.send(parameters);
            }
        }
        // The helper is closed only after every item has been handled.
        cartStore.dbHelper.close();
        return ListenableWorker.Result.success();
    }
}
