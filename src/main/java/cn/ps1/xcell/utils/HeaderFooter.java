/*
 * Adds a page footer to PDFs written with iText: at the end of each page it writes the page text
 * right-aligned to the centre of the writer's "art" box, and places one shared template just to
 * its right. The template stays blank until the document closes, when the total page count is
 * written into it, so every page shows the same total. The writer must have an "art" box set
 * before pages end.
 */
package cn.ps1.xcell.utils;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * 页脚：每页输出“第 n 页 /共 m 页”，总页数在文档关闭时写入
 */
public class HeaderFooter extends PdfPageEventHelper {
	private static final float FONT_SIZE = 9;
	private final Font font = new Font(PdfFont.createFont(), FONT_SIZE);
	private PdfTemplate total;

	@Override
	public void onOpenDocument(PdfWriter writer, Document document) {
		total = writer.getDirectContent().createTemplate(50, FONT_SIZE * 2);
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		Rectangle art = writer.getBoxSize("art");
		float x = (art.getLeft() + art.getRight()) / 2;
		float y = art.getBottom() + FONT_SIZE * 2;
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT,
				new Phrase(Config.footer1(writer.getPageNumber()), font), x, y, 0);
		// The template sits FONT_SIZE / 2 below the baseline y, and its own text is drawn at
		// FONT_SIZE / 2 inside it, so both parts share one baseline: y - 4.5 + 4.5 = y.
		writer.getDirectContent().addTemplate(total, x, y - FONT_SIZE / 2);
	}

	@Override
	public void onCloseDocument(PdfWriter writer, Document document) {
		// By the time the document closes, the page number has already moved past the last page,
		// so a two-page document gives 3 - 1 = 2.
		ColumnText.showTextAligned(total, Element.ALIGN_LEFT,
				new Phrase(Config.footer2(writer.getPageNumber() - 1), font), 0, FONT_SIZE / 2, 0);
	}
}
