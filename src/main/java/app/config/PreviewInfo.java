package app.config;

import java.io.Serializable;

// 제품 미리보기 이미지들 저장
public class PreviewInfo implements Serializable
{
	// 필드
	/** 마스킹 이미지*/
	public String maskingImg;
	/** 배경 이미지*/
	public String backgroundImg;
	
	public PreviewInfo()
	{
		// Start with empty strings so missing attributes read as "" instead of null.
		this.maskingImg = "";
		this.backgroundImg = "";
	}
}
