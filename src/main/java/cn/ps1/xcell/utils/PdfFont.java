/*
 * Converts an Excel font description into an iText Font. The font name picks a TrueType file under
 * the configured font path, with a CJK font as the fallback. Size, style and ARGB colour are
 * copied over.
 */
package cn.ps1.xcell.utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.BaseFont;

import java.util.HashMap;
import java.util.Map;

public class PdfFont {

	/**
	 * Static, so each new PdfFont replaces the Font that getFont returns for every instance.
	 */
	static Font font;
	
	static Map<String,String> fontMap = new HashMap<>();
	static{
		fontMap.put("等线", "Deng.ttf");
		fontMap.put("仿宋", "simfang.ttf");
		fontMap.put("黑体", "simhei.ttf");
		fontMap.put("楷体", "simkai.ttf");
		fontMap.put("微软雅黑", "simhei.ttf");

		fontMap.put("Arial", "arial.ttf");
		
	}
	public PdfFont(XlsxFont xlsxFont) {
        BaseFont baseFont=createFont(xlsxFont.getName());
        short size =xlsxFont.getFontSize();
        short[] argb =xlsxFont.getFontARGB();
        font = new Font(baseFont, size,xlsxFont.getStyle());
        font.setColor(getBaseColor(argb));
    }

	/**
	 * Reorders the alpha-first slots into BaseColor's red, green, blue, alpha arguments; null
	 * means no colour.
	 */
	public static BaseColor getBaseColor(short[] argb) {
		if(argb==null) {return null;}
		return new BaseColor(argb[1], argb[2], argb[3], argb[0]);
	}
	
	public Font getFont() {
		return font;
	}
	
	/**
	 * An unmapped name or a failure to load the file falls back to STSong-Light, which itself
	 * yields null if it cannot be created.
	 */
	public BaseFont createFont(String fontName) {
		try {
			String ttfFile = fontMap.get(fontName);
			if(ttfFile!=null) {
				return BaseFont.createFont(Config.fontPath(ttfFile), BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return createFont();
	}
	
	public static BaseFont createFont() {
		try {
			// 中文
			return BaseFont.createFont("STSong-Light","UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	
}
