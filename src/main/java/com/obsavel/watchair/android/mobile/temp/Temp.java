/*
 * Lazily builds one shared static list of seven Program items that carry only an image URL, and
 * hands it out either as is or shuffled into a caller's list. getMyArray and getShuffleArray both
 * build the list on first use through makeMainItems, which replaces any earlier list.
 */
package com.obsavel.watchair.android.mobile.temp;

import com.obsavel.watchair.android.mobile.model.BaseModel;
import com.obsavel.watchair.android.mobile.model.Program;

import java.util.ArrayList;
import java.util.Collections;

public class Temp {

    /**
     * Null until the first build; getShuffleArray also rebuilds it when it is empty, while
     * getMyArray rebuilds it only when it is null.
     */
    private static ArrayList<BaseModel> sMainItems = null;

    /**
     * Returns the shared list itself, so any change a caller makes shows up in later calls.
     */
    public static ArrayList<BaseModel> getMyArray() {
        if (sMainItems == null) {
            makeMainItems();
        }

        return sMainItems;
    }

    public static void makeMainItems() {
        // Each call creates a new list, so lists handed out earlier keep the old items.
        sMainItems = new ArrayList();

        Program mainItem = new Program();
        mainItem.image = "http://cfile24.uf.tistory.com/image/2337DB3856D08BD4138DBD";

        sMainItems.add(mainItem);

        mainItem = new Program();
        mainItem.image = "http://cphoto.asiae.co.kr/listimglink/6/2016030515350932085_1.jpg";

        sMainItems.add(mainItem);

        mainItem = new Program();
        mainItem.image = "http://date.shopma.net/images/cosajin/201601/20160105141514velout1.jpg";

        sMainItems.add(mainItem);

        mainItem = new Program();
        mainItem.image = "http://2.bp.blogspot.com/-tp79Lt0MDIA/Vq9T-ZHf1LI/AAAAAAAARNU/8x76_-rpAHY/s1600/%25EC%2584%25A4%25ED%2598%258424.jpg";

        sMainItems.add(mainItem);

        mainItem = new Program();
        mainItem.image = "http://cfile21.uf.tistory.com/image/2539E63856D08BD212EE40";
        sMainItems.add(mainItem);

        mainItem = new Program();
        mainItem.image = "http://i.imgur.com/W7vrmxJ.jpg";

        sMainItems.add(mainItem);

        mainItem = new Program();
        mainItem.image = "http://www.v3wall.com/wallpaper/1920_1080/1301/1920_1080_20130129011007794348.jpg";

        sMainItems.add(mainItem);

    }

    public static ArrayList<BaseModel> getShuffleArray(ArrayList<BaseModel> ar) {

        if (sMainItems == null || sMainItems.isEmpty()) {
            makeMainItems();
        }

        if (ar == null) {
            ar = new ArrayList<>();
        }
        // Appends to whatever ar already holds, so a list passed in with 2 entries comes back with
        // 9 shuffled ones; the Program objects are the same references that sMainItems holds.
        ar.addAll(sMainItems);

        Collections.shuffle(ar);

        return ar;
    }
}
