/*
 * Updates the dialog's percent label from any thread: run posts a Runnable to the owner's handler,
 * which writes the truncated percent followed by "%".
 */
package app.download;

import android.widget.TextView;

import app.ui.TextViewHelper;

import fenralix.app.R;

// 퍼센트 문구를 핸들러를 통해 UI 스레드에서 갱신
public class PercentUpdater implements Runnable
{
	// 필드
	public final DownloadDialog owner;
	public final float percent;
	
	// 생성자
	public PercentUpdater(DownloadDialog owner, float percent)
	{
		this.owner   = owner;
		this.percent = percent;
	}
	
	// 메서드
	@Override public void run()
	{
		this.owner.handler.post
		(
			new Runnable() 
			{
				@Override public void run()
				{
					TextView txtPercentValue = owner.findViewById(R.id.txtPercentValue);
					// The (int) cast drops the fraction, so 66.7 shows as 66.
					TextViewHelper.appendAndSetText
					(
						new StringBuilder(),
						(int) percent,
						"%",
						txtPercentValue
					);
				}
			}
		);
	}
}
