/*
 * Copies the formatting of a POI XSSFFont into plain fields and maps bold, italic, underline and
 * strikeout onto an iText Font style bitmask. The constructor overwrites every field default with
 * the given font's values.
 */
package cn.ps1.xcell.utils;

import com.itextpdf.text.Font;

import org.apache.poi.xssf.usermodel.XSSFFont;

public class XlsxFont {

    boolean bold = false;
    boolean italic = false;
    byte underline = 0;
    boolean strikeout = false;
    
    String fontName = "等线";
    
    short[] fontARGB;  //[a,r,g,b]
    short fontSize = 13;
    
    short height = 0;
    int charset = 0;
    
    public XlsxFont(XSSFFont font) {
        initXlsxFont(font);
    }
    
    private void initXlsxFont(XSSFFont font) {
        this.bold = font.getBold();
        this.italic = font.getItalic();
        this.underline = font.getUnderline();
        this.strikeout = font.getStrikeout();
        
        this.fontName = font.getFontName();
        this.fontARGB = StyleUtil.getARGB(font.getXSSFColor());
        
        this.fontSize = font.getFontHeightInPoints();
        
        // POI gives this in twentieths of a point, e.g. 220 for an 11 pt font, while fontSize
        // holds whole points.
        this.height = font.getFontHeight();
        this.charset = font.getCharSet();
    }

    public int getStyle() {
        // Bold sets the base value and the other flags are ORed in, so bold italic gives Font.BOLD
        // | Font.ITALIC; any nonzero underline type counts.
        int style = Font.NORMAL;
        
        if(bold)
            style = Font.BOLD;
        
        if(italic)
            style |= Font.ITALIC;
        
        if(underline > 0)
            style |= Font.UNDERLINE;
        
        if(strikeout)
            style |= Font.STRIKETHRU;
        
        return style;
    }

    public String getName() {
        return this.fontName;
    }

    public short[] getFontARGB() {
        return fontARGB;
    }

    public short getFontSize() {
        return fontSize;
    }
    
}
