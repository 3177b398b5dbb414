/*
 * Serializable data model for a design catalogue: a version number and a list of design groups,
 * each holding display names, image and colour fields, background, layout and decoration file
 * names, and its own list of image records. Nested types also describe category references,
 * key/value tags and per-paper page file sets. All of them are plain public fields with no
 * behaviour.
 */
package fenralix.app.galrilio;

import java.io.Serializable;
import java.util.ArrayList;

public class DesignCatalog implements Serializable {
    public int version;
	public ArrayList<DesignGroup> groups = new ArrayList<DesignGroup>();
	
	public static class DesignCategoryRef implements Serializable {
		public String categoryName;
	}
	
	public static class DesignImageInfo implements Serializable {
		public String imageId;
		public String fileName;
		public String title;
        public String url;
	}
	
	public static class DesignTag implements Serializable {
		public String key;
		public String value;
	}
	
	public static class DesignPageFiles implements Serializable {
		public String paperCode;
		public String pageType;
		public String backgroundFile;
		public String layoutFile;
		public String decoFile;
		public String extraFile;
		public String previewFile;
	}
	
	public static class DesignGroup implements Serializable {
		public String groupId;
		public String groupName;
		public String imageName;
		public String thumbnailName;
		public String colorCode;
		public String sizeLabel;
		public String nameKey;
		
		public String backgroundFile;
        public String layoutFile;
        public String decoFile;
		
		/**
		 * Initialised empty so every new group has a non-null list to append image records to.
		 */
		public ArrayList<DesignImageInfo> images = new ArrayList<DesignImageInfo>();
		
	}
}
