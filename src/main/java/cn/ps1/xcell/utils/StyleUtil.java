/*
 * Captures one XLSX cell's font, fill, borders and alignment when constructed, then copies them
 * onto iText PDF cells. The cell must be an XSSFCell. Border colours are read only for sides whose
 * border style is set.
 */
package cn.ps1.xcell.utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class StyleUtil {

	private XlsxFont xlsxfont;
	
	/**
	 * Colours as four unsigned bytes, alpha first; null when the style has no such colour.
	 */
	short[] cellARGB;
	short[] leftARGB;
	short[] rightARGB;
	short[] topARGB;
	short[] bottomARGB;
	/**
	 * POI border style codes, where 0 means no border; the set*RGBA methods use the code directly
	 * as the PDF line width.
	 */
	short borderLeft = 0;
	short borderRight = 0;
	short borderTop = 0;
	short borderBottom = 0;
	
	short hAlign;
	short vAlign;
	boolean isWrap = false;
	
	public StyleUtil(Workbook workbook, Cell cell) {
		XSSFCell xssfCell = (XSSFCell) cell;
		XSSFCellStyle style = xssfCell.getCellStyle(); 
		int idx = style.getFontIndex();
		XSSFFont xfont = (XSSFFont) workbook.getFontAt(idx);
		
		xlsxfont  = new XlsxFont(xfont);
		
		initXlsxCell(style);
	}
	
	private void initXlsxCell(XSSFCellStyle cs) {
		borderLeft = cs.getBorderLeft().getCode();
		borderRight = cs.getBorderRight().getCode();
		borderTop = cs.getBorderTop().getCode();
		borderBottom = cs.getBorderBottom().getCode();

		XSSFColor xColor = cs.getFillForegroundXSSFColor();
		if (xColor != null)cellARGB = getARGB(xColor);

		if (borderLeft > 0)leftARGB = getARGB(cs.getLeftBorderXSSFColor());
		if (borderRight > 0)rightARGB = getARGB(cs.getRightBorderXSSFColor());
		if (borderTop > 0)topARGB = getARGB(cs.getTopBorderXSSFColor());
		if(borderBottom > 0)bottomARGB = getARGB(cs.getBottomBorderXSSFColor());

		hAlign = cs.getAlignment().getCode();
		vAlign = cs.getVerticalAlignment().getCode();
		
		isWrap = cs.getWrapText();
	}
	
	/**
	 * Copies each byte as an unsigned value into an array prefilled with 255, so a byte of -1
	 * becomes 255.
	 */
	public static short[] getARGB(XSSFColor color) {
		if(color==null)return null;
		byte[] argb = color.getARGB();
		if(argb==null)return null;
		short[] aRGB = {255,255,255,255}; //透明度 
		for(int i=0;i<argb.length;i++) {
			aRGB[i] = (short)(argb[i]&0xff); //强行转成正数
		}
		return aRGB;
	}

	/**
	 * ORs in one Rectangle flag per bordered side; with no bordered side, UNDEFINED is returned.
	 */
	public int getPdfBorder() {
		int border=0;
		if(borderTop>0)border|=Rectangle.TOP;
		if(borderBottom>0)border|=Rectangle.BOTTOM;
		if(borderLeft>0)border|=Rectangle.LEFT;
		if(borderRight>0)border|=Rectangle.RIGHT;
		return border>0?border:Rectangle.UNDEFINED;
	}

	/**
	 * POI LEFT 1, CENTER 2 and RIGHT 3 become iText ALIGN_LEFT 0, ALIGN_CENTER 1 and ALIGN_RIGHT
	 * 2. GENERAL 0 becomes -1, which is ALIGN_UNDEFINED, and JUSTIFY 5 becomes ALIGN_JUSTIFIED.
	 */
	public int getPdfHAlign() {
		// 将 Excel 水平对齐代码映射为 pdf 对齐方式
		if (hAlign < 4)
			return hAlign - 1;
		else if (hAlign == 5)
			return Element.ALIGN_JUSTIFIED;
		return Element.ALIGN_UNDEFINED;
	}

	/**
	 * POI TOP 0, CENTER 1 and BOTTOM 2 become iText ALIGN_TOP 4, ALIGN_MIDDLE 5 and ALIGN_BOTTOM
	 * 6. JUSTIFY 3 maps to ALIGN_JUSTIFIED_ALL and anything else maps to ALIGN_BASELINE.
	 */
	public int getPdfVAlign() {
		// 将 Excel 垂直对齐代码映射为 pdf 对齐方式
		if (vAlign < 3)
			return vAlign + Element.ALIGN_TOP;
		else if (vAlign == 3)
			return Element.ALIGN_JUSTIFIED_ALL;
		return Element.ALIGN_BASELINE;
	}
	
	/**
	 * Builds a PdfFont and reads the shared font at once, right after construction sets it.
	 */
	public Font getPdfFont() {
		return new PdfFont(xlsxfont).getFont();
	}

	public void setCellRGBA(PdfPCell pdfCell) {
		if (cellARGB != null)pdfCell.setBackgroundColor(PdfFont.getBaseColor(cellARGB));
	}

	/**
	 * Width and, when known, colour are set only for a bordered side, so a MEDIUM border (code 2)
	 * draws 2 points wide.
	 */
	public void setLeftRGBA(PdfPCell pdfCell) {
		if (borderLeft > 0) {
			BaseColor bColor = PdfFont.getBaseColor(leftARGB);
			if(bColor!=null)pdfCell.setBorderColorLeft(bColor);
			pdfCell.setBorderWidthLeft(borderLeft);
		}
	}

	public void setRightRGBA(PdfPCell pdfCell) {
		if (borderRight > 0) {
			BaseColor bColor = PdfFont.getBaseColor(rightARGB);
			if(bColor!=null)pdfCell.setBorderColorRight(bColor);
			pdfCell.setBorderWidthRight(borderRight);
		}
	}

	public void setTopRGBA(PdfPCell pdfCell) {
		if (borderTop > 0) {
			BaseColor bColor = PdfFont.getBaseColor(topARGB);
			if(bColor!=null)pdfCell.setBorderColorTop(bColor);
			pdfCell.setBorderWidthTop(borderTop);
		}
	}

	public void setBottomRGBA(PdfPCell pdfCell) {
		if (borderBottom > 0) {
			BaseColor bColor = PdfFont.getBaseColor(bottomARGB);
			if(bColor!=null)pdfCell.setBorderColorBottom(bColor);
			pdfCell.setBorderWidthBottom(borderBottom);
		}
	}

}
