package vallalix;

import java.io.File;
import java.io.Serializable;

import app.render.StoragePaths;
import files.FileUtils;

public class VallaLix implements Serializable, Cloneable
{

	public int gridWidth;
	public int gridHeight;
	public String tag;
	public long creationTime;
	public String text;
	public String backgroundFileName;
	public String imageFileName;
	public String secondaryText;

	/**
	 * Indicates font. Values include
	 * <code>
	 * FONT_NANUM_GOTHIC, FONT_NANUM_PEN, FONT_SEOUL_NAMSAN, FONT_JEJU_HALLASAN
	 * </code>
	 */
	public int fontIndex;

	public int layoutMode;

	public int scale;

	/**
	 * Returns a size in px chosen only by branches; any templateType other than 0 takes the larger
	 * set, and any fontStyle other than 1 is treated like the non-pen fonts. Example: templateType
	 * 0, pen, layoutMode 0, three words gives 20, four or more gives 15.
	 */
	public static float measureFontSize(int templateType, int layoutMode, int fontStyle, int wordCount, boolean isEnglishPage) {
		if(templateType == 0)
		{
			if(fontStyle == 1/*나눔손글씨 펜*/)
			{
				if(layoutMode == 0)
				{
					if(wordCount < 4)
						return 20;	// 20
					else
						return 15;
				}
				else
				{
					// With isEnglishPage true the small secondary-line size is returned; the
					// fragment passes true only for the class line.
					if(isEnglishPage) return 6;
					else return 15;		// 가로로 두줄일 때 15px
				}
			}
			else
			{
				if(layoutMode == 0)
				{
					if(wordCount < 4)
					{
						return 18;
					}
					else
						return 13;
				}
				else
				{
					if(isEnglishPage) return 5;
					else return 13;		// 가로로 두줄일 때 13px
				}
			}
		}
		else
		{
			if(fontStyle == 1/*나눔손글씨 펜*/)
			{
				if(layoutMode == 0)
				{
					if(wordCount < 4)
					{
						return 26;
					}
					else
						return 19;
				}
				else
				{
					if(isEnglishPage) return 7;
					else return 19;		// 가로로 두줄일 때 19px
				} 
			}
			else
			{
				if(layoutMode == 0)
				{
					if(wordCount < 4)
					{
						return 24;
					}
					else
						return 17;
				}
				else
				{
					if(isEnglishPage) return 6;
					else return 17;		// 가로로 두줄일 때 17px
				} 
			}
		}
	}

	/**
	 * Initialize a new instance of VallaLix class.
	 */
	public VallaLix() {
		// Each sticker's creation time also names its preview PNG, so two stickers made in the
		// same millisecond would share one file.
		this.creationTime = System.currentTimeMillis();
		this.text = "";
		this.secondaryText = "";
		this.fontIndex = 0;
		this.layoutMode = 0;
		this.scale = 1;
	}
	
	/**
	 * Returns a new VallaLix object.
	 * @return 	A copy of this VallaLix with a new timestamp and no image file.
	 */
	@Override
	public VallaLix clone() throws CloneNotSupportedException {
		// Shallow copy: the String fields are shared, which is harmless because Strings are
		// immutable.
		VallaLix na = (VallaLix) super.clone();
		
		// A fresh timestamp; the copy has no image file yet.
		na.creationTime = System.currentTimeMillis();
		// Clearing the image name keeps the copy from pointing at the original's preview PNG until
		// it renders its own.
		na.imageFileName = null;
		
		return na;
	}

	/**
	 * Obtain the name of the font for this VallaLix.
	 */
	public String getFontName() {
		// An index outside 0 to 3 yields an empty name rather than an error.
		switch (this.fontIndex) {
			case VallaLix.FONT_NANUM_GOTHIC:		return "나눔고딕";
			case VallaLix.FONT_NANUM_PEN:		return "나눔손글씨 펜";
			case VallaLix.FONT_SEOUL_NAMSAN:		return "서울남산체 M";
			case VallaLix.FONT_JEJU_HALLASAN:	return "제주한라산";
			default:								return "";
		}
	}
	
	/**
	 * With imageFileName still null, the path ends in the text "null", so the check looks for a
	 * file of that name.
	 */
	public boolean hasImageFile() {
		File f = new File(StoragePaths.vallaLixPreviewPath + imageFileName);
		return FileUtils.exists(f);
	}
	
	/**
	 * The font type to use for stickers.
	 */
	public static final int FONT_NANUM_GOTHIC = 0;
	public static final int FONT_NANUM_PEN = 1;
	public static final int FONT_SEOUL_NAMSAN = 2;
	public static final int FONT_JEJU_HALLASAN = 3;

}
