/*
 * Serializable data holders for an apparel product template: descriptive strings plus a list of
 * sides, each with print areas and front and back image names. ApparelSide(JSONObject) builds a
 * side by turning every key that contains "_h" into an ApparelArea, which is read from a ten-value
 * array. "back_image" is required and "front_image" is optional. JSON errors are logged and
 * swallowed, which can leave a side only partly filled.
 */
package fenralix.app.apparel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 의류 상품 템플릿 정보
 */
public class ApparelTemplate implements Serializable {
    /**
     * String fields default to "" rather than null.
     */
    public String productCode="";
    public String brand="";
    public String type="";
    public String color="";
    public String size="";
    public String material="";
    public String frontPrefix="";
    public String description="";
    /**
     * sides and imageInfos are never initialized in this class and stay null until a caller
     * assigns them.
     */
    public ArrayList<ApparelSide> sides;
    public ArrayList<ApparelImageInfo> imageInfos;


    public static class ApparelImageInfo implements Serializable {
        public String name="";
    }

    public static class ApparelSide implements Serializable {
        public String sideName;
        public ArrayList<ApparelArea> areas;
        public ArrayList<String> backImages;
        public ArrayList<String> frontImages;


        /**
         * The no-argument constructor gives a side an empty name and three empty lists.
         */
        public ApparelSide() {
            sideName="";
            areas = new ArrayList<>();
            backImages = new ArrayList<>();
            frontImages = new ArrayList<>();
        }

        public ApparelSide(JSONObject colorObject) {
            try {
                // This constructor never sets sideName, so it stays null.
                areas = new ArrayList();

                // 이름에 "_h"가 들어간 키마다 영역 배열 하나
                JSONArray names = colorObject.names();
                for(int i=0; i<names.length(); i++){
                    String name = names.getString(i);
                    // The match is by substring, so keys such as "area_h1" or "x_h" qualify, while
                    // "back_image" does not.
                    if(name.contains("_h")){
                        JSONArray curSide = colorObject.getJSONArray(name);
                        ApparelArea area = new ApparelArea(curSide);
                        areas.add(area);
                    }
                }

                // 빈 문자열은 건너뛴다
                backImages = new ArrayList();
                // If "back_image" is missing, getJSONArray throws and control jumps to the outer
                // catch. backImages is then left empty and frontImages stays null.
                JSONArray backImageArray = colorObject.getJSONArray("back_image");
                int numBack  = backImageArray.length();
                for(int j=0; j < numBack; j++){
                    // Each element has its own try block, so one unreadable entry is skipped and
                    // the rest are kept.
                    try {
                        String curImage = backImageArray.getString(j);
                        if(!curImage.equals(""))
                            backImages.add(curImage);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                frontImages = new ArrayList();
                try {
                    // The has() check makes "front_image" optional; when it is absent, frontImages
                    // is an empty list.
                    if (colorObject.has("front_image")) {
                        JSONArray frontImageArray = colorObject.getJSONArray("front_image");
                        int numFront = frontImageArray.length();
                        for (int j = 0; j < numFront; j++) {
                            try {
                                String curImage = frontImageArray.getString(j);
                                if(!curImage.equals(""))
                                    frontImages.add(curImage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public static class ApparelArea implements Serializable {
        public float left=0;//이미지 테두리 왼쪽
        public float top=0;//이미지 테두리 위
        public float right=0;//이미지 테두리 오른쪽
        public float bottom=0;//이미지 테두리 아래

        /**
         * Read from array index 4.
         */
        public float angle=0;

        public float scaleX=0;
        public float scaleY=0;

        public float offsetX=0;
        public float offsetY=0;

        public ApparelArea() {
            left = 0;
            top = 0;
            right = 0;
            bottom = 0;

            angle = 0;

            scaleX = 0;
            scaleY = 0;

            offsetX = 0;
            offsetY = 0;

        }


        /**
         * Expects at least ten values in this order: left, top, right, bottom, angle, an unused
         * sixth value, scaleX, scaleY, offsetX, offsetY. Each value goes through toString before
         * parseFloat, so both numbers and numeric strings work. A short array throws JSONException
         * at the first missing index, which keeps the fields read so far and leaves the rest 0. A
         * non-numeric value throws NumberFormatException, which this catch does not handle.
         */
        public ApparelArea(JSONArray array) {
            try {
                left = Float.parseFloat(array.get(0).toString());
                top =  Float.parseFloat(array.get(1).toString());
                right =  Float.parseFloat(array.get(2).toString());
                bottom =  Float.parseFloat(array.get(3).toString());

                angle =  Float.parseFloat(array.get(4).toString());

                // 6번째 값은 읽기만 하고 쓰지 않는다
                float width = Float.parseFloat(array.get(5).toString());

                scaleX =  Float.parseFloat(array.get(6).toString());
                scaleY =  Float.parseFloat(array.get(7).toString());

                offsetX =  Float.parseFloat(array.get(8).toString());
                offsetY =  Float.parseFloat(array.get(9).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
