/*
 * Passes a fixed three-line message to OkMessageDialog, so everything except the text comes from
 * that class.
 */
package app.upload;

import android.content.Context;

/**
 * The reminder shown when the user declines to go to a page that still has an empty photo frame:
 * the save does not go on until every frame is filled.
 */
public class NoticeDialog extends OkMessageDialog {

	public NoticeDialog(Context context) {
		super(context, "빈 사진틀을 모두 채워주세요.\n" +
				"편집에 사용한 사진을 휴대폰에서 삭제\n" +
				"하면 빈 사진틀로 인식됩니다.");
	}
}
