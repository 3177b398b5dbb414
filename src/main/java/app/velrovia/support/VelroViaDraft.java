/*
 * Serializable draft of a frame order: the chosen product, its photos, the frame type and counts,
 * and the book type, group and size strings. toVelroVia builds a VelroViaPageLoader from these
 * fields and hands it each stored photo's save data, updating itemCount to the loader's frame
 * count.
 */
package app.velrovia.support;

import android.content.Context;

import app.print.PhotoInfo;

import java.io.Serializable;
import java.util.ArrayList;

import fenralix.app.velrovia.VelroViaPageLoader;
import fenralix.app.galrilio.BookData;

public class VelroViaDraft implements Serializable {


    public BookData product = new BookData();
    public ArrayList<PhotoInfo> items = new ArrayList<>();
    public long createdAt = System.currentTimeMillis(); // 생성 시각
    public String widthKey = "width";
    public int frameType = 0; // 선택한 프레임 타입
    public int copyCount = 0;
    public int itemCount = 0; // 프레임 수량
    public int pageCount = 0;
    public String memo = "";

    // 프레임 수에 맞춰 사진 목록 크기를 조정하고, 각 사진의 저장 데이터를 로더에 추가합니다.
    public VelroViaPageLoader toVelroVia(Context context) {

        // bookType, bookGroup and bookSize are passed as they are and are null if they were never
        // set.
        VelroViaPageLoader itemLoader_ = new VelroViaPageLoader(context, frameType, bookType, bookGroup, bookSize, true);
        itemCount = itemLoader_.frames.size();
        // Resizes only a non-empty list. For example, 3 photos and 5 frames append two null slots;
        // 5 photos and 3 frames remove indices 4 and then 3. An empty list stays empty.
        if (!items.isEmpty()) {
            if (itemCount > items.size()) {
                for (int i = items.size(); i < itemCount; i++) {
                    items.add(null);
                }
            } else if (itemCount < items.size()) {
                for (int i = items.size() - 1; i >= itemCount; i--) {
                    items.remove(i);
                }
            }
        }
        for (PhotoInfo pi : items) {
            if (pi != null) {
                // Null slots are skipped and take no number. Each photo is named from photoData's
                // size before its data is added, so a size of 2 gives "pp_0002".
                pi.name = String.format("pp_%04d", itemLoader_.photoData.size()); // its order file name
                itemLoader_.photoData.add(pi.toSaveData());
            }
        }
        return itemLoader_;
    }

    public String bookType;
    public String bookGroup;
    public String bookSize;

}
