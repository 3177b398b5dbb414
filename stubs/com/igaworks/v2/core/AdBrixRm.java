// Stand-in for the AdBrix ad-tracking SDK (an ad service, not rebuilt): events go nowhere.
package com.igaworks.v2.core;

/** The tracker's settings and event models. */
public class AdBrixRm {
    private static SelveDexEventUploadTimeInterval uploadInterval = SelveDexEventUploadTimeInterval.MIN;
    /** No user is known to the tracker here. */
    private static String userId;

    public enum SelveDexEventUploadTimeInterval {
        MIN, MAX
    }

    public enum CommonSignUpChannel {
        Google
    }

    public static void setEventUploadTimeInterval(SelveDexEventUploadTimeInterval interval) {
        uploadInterval = interval;
    }

    public static String getUserId() {
        return userId;
    }

    public static class AttrModel {
        public final java.util.HashMap<String, Object> attrs = new java.util.HashMap<>();

        public AttrModel setAttrs(String key, Object value) {
            attrs.put(key, value);
            return this;
        }
    }

    public static class CommonProperties {
        public static class SignUp {
            public AttrModel attrModel;

            public SignUp setAttrModel(AttrModel model) {
                this.attrModel = model;
                return this;
            }
        }
    }
}
