/*
 * Fills an XLSX template with header values and detail record lists, then outputs the result
 * either as a workbook or as a PDF built from the filled sheet. putCellValue resolves header
 * placeholders in braces against headMap. A row whose cell holds a "$" placeholder is a detail
 * row: fillExcelSheet(int,int) replaces it with one cloned row block per record through
 * addExcelRow and putRowValue. For PDF, writePdf walks recordMapList, multiPdfTables splits each
 * group's records into pages and reloads and fills the template for every page, and onePdfTable
 * converts the sheet into an iText table. The fields record, recordMap, headMap and xlsxUtil are
 * shared state reassigned along that path, so setters only affect calls made after them.
 */
package cn.ps1.xcell.utils;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.XlsxUtil;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XcellUtil {
    
    private static Logger LOG = LoggerFactory.getLogger(XcellUtil.class);
    
    /**
     * Multiplier from millimetres to PDF points, applied only by setPageWidth and setPageHeight;
     * for example 210 mm becomes about 595.4 points.
     */
    private final static float POINTS_PER_MM = 2.83527f;   //毫米与像素点的基数
    /**
     * Fixed height for the full-width blank row that onePdfTable emits where the sheet has no row
     * object.
     */
    private final static float ROW_HEIGHT = 13.8f;  //pdf表格行自动高度

    /**
     * Rows per PDF page; setPageRows rounds it down to a multiple of rowScope, and multiPdfTables
     * treats 0 as a single page of 9999 rows.
     */
    private int pageRows = 30; // 每页最大行 默认30行， 必须是rowScope的整数倍
    private int rowScope = 1;  // 每条明细记录占用的行数
    
    protected float marginLeft = 0;
    protected float marginRight = 0;
    protected float marginTop = 0;
    protected float marginBottom = 0;
    private boolean rotating = false;  //是否转换为横排
    /**
     * When true, multiPdfTables appends empty records so the last PDF page is full.
     */
    private boolean filling = true;
    /**
     * When true, fillExcelSheet clones blank template rows after the data up to the end of the
     * current window.
     */
    private boolean padding = true;
    /**
     * When true, writePdf registers a HeaderFooter page event before opening the document.
     */
    private boolean pageNumber = false;
    
    /**
     * Handed to the iText Rectangle as points; the defaults are used as they are, while the
     * setters scale millimetres to points.
     */
    private float pageWidth = 210;  //A4纸分辨率 210 * 297
    private float pageHeight = 297;
    
    /**
     * Divisor for picking a template variant in multiPdfTables; it must not be 0, since it is used
     * with %.
     */
    private int pageSplit = 1;
    /**
     * Becomes the index of the first detail row and the PDF table's header row count;
     * fillExcelSheet replaces it only while it still holds 1, so later fills keep the first value
     * found.
     */
    private int pageHeader = 1;    //设置Excel模板表头（所有页均要显示的页眉）需要显示的行数
    
    private Map<String, Object> headMap;  //需要输出Excel模板头字段 map
    private List<Map<String, String>> record;  //需要输出Excel模板中明细表数据
    /**
     * Current group, keyed by detail list name; its key count also decides window size, header
     * rows and template variant.
     */
    private Map<String, List<Map<String, String>>> recordMap; //多组数据集合
    /**
     * One group per entry; both fillExcelSheet() and writePdf iterate it, so it must be set before
     * either.
     */
    private List<Map<String, List<Map<String, String>>>> recordMapList; //多页数据集合
    
    /**
     * Replaced with a fresh template per PDF page in multiPdfTables, so the Excel writers output
     * whichever workbook was loaded last.
     */
    private XlsxUtil xlsxUtil;
    private ParseUtil parseUtil;
    
    private String templFile;

    public XcellUtil(String file) {
        init(file, null, null);
    }
    
    public XcellUtil(String file, Map<String, Object> head) {
        init(file, head, null);
    }
    
    public XcellUtil(String file, Map<String, Object> head, List<Map<String, List<Map<String, String>>>> recordMapList) {
        init(file, head, recordMapList);
    }
    
    /**
     * head and recordMapList may be null here and must be supplied through the setters before any
     * placeholder is resolved or any group is iterated.
     */
    private void init(String templFile, Map<String, Object> head, List<Map<String, List<Map<String, String>>>> recordMapList) {
        this.templFile = templFile;
        this.headMap = head;
        this.recordMapList = recordMapList;
        xlsxUtil = new XlsxUtil(templFile);
        parseUtil = new ParseUtil();
    }

    /* 注入数据
     * 在一个Excel中填充多组数据,该数据中可能有明细表
     */
    public void fillExcelSheet() {
        // A group without a "rows" key keeps the record list from the previous group, so its
        // record.size() is used as the page size. Each group fills from its own first record.
        for (int i = 0; i < recordMapList.size(); i++) {
            Map<String, List<Map<String, String>>> recordMap = recordMapList.get(i);
            
            this.recordMap = recordMap;
            if(this.recordMap.containsKey("rows")) {
                record = recordMap.get("rows");
            }
            
            // Always passes page 0 with the whole list size as the window, so every record of the
            // group goes into the sheet at once.
            this.fillExcelSheet(0, record.size());
        }
        
    }
    
    /* 填充数据
     * 此方法假设 Excel中 所有的明细数据都会在同一页
     * 如需分页  调用此方法之前 设置pageRows )
     * param: pageNo 第几组
     *        records 页行数
     */
    public void fillExcelSheet(int pageNo, int records) {
        
        // Last row index; recomputed after each detail block because inserted rows push the rest
        // of the template down.
        int rows = xlsxUtil.getMaxRowNum();
        
        for(int i = 0; i <= rows; i++) {
            Row row = xlsxUtil.getRow(i);         
            if(row == null) continue;
            
            boolean isDetail = false;
            for(int j = 0; j < row.getLastCellNum(); j++) {
                Cell cell = row.getCell(j); 
                if(cell == null) continue;
                
                // A cell counts as a detail placeholder only when "$" occurs at index 1 or later,
                // as in "{$rows.qty}" where it sits at 1.
                String val = xlsxUtil.getCellValue(cell);

                //
                // 占位符标记为明细数据.
                // 明细数据必须以一个"$"开始
                //
                if (val.indexOf("$") > 0 ) {  
                    if(pageHeader == 1) {  //设置默认表头为第一个明细行
                        pageHeader = i;
    	            }
                    
                    isDetail = true;   //行中存在明细占位符
                    
                    // Takes the text between "$" and the first ".": "{$items.qty}" gives "items",
                    // and "{$.qty}" gives "", which falls back to "rows". A missing list yields an
                    // empty list, so the row is only padded or removed.
                    String rowsKey = val.substring(val.indexOf("$")+1, val.indexOf("."));
                    if ( "".equals(rowsKey) ) {   //单组数据及多组数据集合中重复的第一组数据
                        rowsKey = "rows";
                    }
                    
                    if(this.recordMap.containsKey(rowsKey)) {
                        record = this.recordMap.get(rowsKey);
                        
                        parseUtil.setRecord(record);
                    } else {
                        record = new ArrayList<>();
                        
                        parseUtil.setRecord(record);
                    }
                    
                    // Stops at the first detail cell; cells before it were already resolved as
                    // header text, and the rest are filled per record by putRowValue.
                    break;
                }

                // 处理文本域
                val = putCellValue(val, null);

                // Writes the resolved header text back into the template cell in place.
                cell.setCellValue(val);
            }
            
            //
            // 再次处理同一行的明细数据
            //
            if(isDetail) {
                // Window of record indexes for this page; for example, records 10 and pageNo 2
                // give 20 to 29.
                int firstRow = records * pageNo;    //第一页取得records条（可能隐藏在最后一组数据集中）
                int lastRow = records * (pageNo + 1);
                
                // With more than one list in the group, the window size becomes the current list's
                // size, so page 0 takes the whole list.
                if(recordMap.keySet().size() > 1) {   //如果在多组数据集合中
                    firstRow = record.size() * pageNo;
                    lastRow = record.size() * (pageNo + 1);
                }
                
                int n = 0;

                // 当前组不足总行数  但仍按完整模板页输出   默认目前仅1组
                for(int r = firstRow; r < record.size() && r < lastRow; r++) {
                    // Each record inserts rowScope rows above the placeholder row, which moves
                    // down by the same amount.
                    this.addExcelRow(i + n, rowScope, record.get(r));
                    n = n + rowScope;
                }

                //填充空白行
                if(padding) {
                    // Blank rows run from the end of the data, or from firstRow when the window
                    // starts past it, up to lastRow, so the block keeps the full template height.
                    for(int r = Math.max(record.size(), firstRow); r < lastRow; r++) {
                        this.addExcelRow(i + n, rowScope, null);
                        n = n + rowScope;
                    }
                }
                
                //第n页占位符行删除
                xlsxUtil.removeExcelRow(i + n, rowScope);
                
                // The placeholder rows were removed, so with rowScope 1 and n 3 this sets i to i +
                // 2, and the loop's i++ lands on the first template row after the three inserted
                // rows.
                i = i + n - rowScope;  //跳过所产生的 数据行
                
                rows = xlsxUtil.getMaxRowNum();  //需要重新计算行数
            }

        }
    }
    
    //取得单元格图片
    public static PdfPCell getCellImage(String value, Font font, int v_align, int h_align) {
        // Loads the image from the URL in value; any failure, such as a malformed URL or
        // unreachable host, is printed and null is returned, so callers must check for null.
        try {
            PdfPCell cell = new PdfPCell();
            cell.setVerticalAlignment(v_align);
            cell.setHorizontalAlignment(h_align);

            Image image = Image.getInstance(new URL(value));

            cell.setImage(image);

            return cell;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /* startRow: 插入开始行
     * rows: 插入行数
     * data: 待插入数据
     */
    private void addExcelRow(int startRow, int rows, Map<String, String> data) {
        // Shifts everything from startRow through the grown end down by rows, opening a gap for
        // the copy.
        int endRow = xlsxUtil.getMaxRowNum() + rows;
        
        xlsxUtil.shiftRows(startRow, endRow, rows);
                  
        for(int i = 0; i < rows; i++ ) {
            int curRow = startRow + i;
            // The template row's position after the shift, e.g. startRow + 1 with rows = 1.
            int oriRow = curRow + rows;
            
            // Copies the shifted template row into the gap; with null data (padding) the copy is
            // left as it is.
            xlsxUtil.cloneBlankRow(curRow, oriRow);
            if(data != null)
                this.putRowValue(curRow, oriRow, data);
        }

    }
    
    private void putRowValue(int curRow, int oriRow, Map<String, String> data) {
        
        // Builds each cell of the inserted row from the template row: style is copied, "$" cells
        // take values from data, and other cells resolve header placeholders. An empty data map,
        // as added by filling, blanks the detail cells.
        Row insertRow = xlsxUtil.getRow(curRow);
        Row originRow = xlsxUtil.getRow(oriRow);
        
        for(int col = 0; col < originRow.getLastCellNum(); col++) {
            // A column with no template cell still gets an empty created cell, since createCell
            // runs before the null check.
            Cell cellInsert = insertRow.createCell(col);
            Cell cellSource = originRow.getCell(col);
            if(cellSource == null) continue;
            
            CellStyle cellStyle = cellSource.getCellStyle();
            if(cellStyle != null) {
                cellInsert.setCellStyle(cellStyle);
            }
            
            String val = xlsxUtil.getCellValue(cellSource);
            
            if(val.indexOf("$") > 0) {  //明细数据行
                
                val = (data.isEmpty()) ? "" : this.putCellValue(val, data);
            
            } else {  //普通文本行
                
                val = this.putCellValue(val, null);
            }
            
            cellInsert.setCellValue(val);
        }
    }

    /* 解析格式如 { xxxx.x1 } 的输入 
     * 并返回解析结果.
     * rowMap==null, 代表非明细数据行. eg: head.x2
     */
    private String putCellValue(String val, Map<String, String> rowMap) {

        // Splits on "{" so each later piece starts with a placeholder; for "No. {code} pcs" arr is
        // ["No. ", "code} pcs"], field is ["code", " pcs"] and keys is ["code"].
        StringBuffer sb = new StringBuffer();

        String[] arr = val.split("\\{");

        // 占位符之前的部分
        sb.append(arr[0]);

        // 处理占位符标记的数据
        for(int i = 1; i < arr.length; i++) {
        	
            String[] field = arr[i].split("\\}"); 
            String[] keys = field[0].split("\\.");  // keys[0]默认为 head
            
            Object obj = null;

            // Header placeholders look up keys[0] in headMap first, then in the first detail
            // record, and parse from key index 1; a key found in neither parses as blank.
            if(rowMap == null) {     // 非明细数据： 如{head.name | Str1,Str2,Str3}
            		//
            		//对于文本域，头数据中没有时使用明细数据表的第一组值
            		//
            		if(headMap.containsKey(keys[0]))  
    	            	obj = headMap.get(keys[0]);
    	            else if(record != null && record.size() > 0 && record.get(0).containsKey(keys[0])) 
    	            	obj = record.get(0).get(keys[0]);
    	            else
    	            	obj = "";
           		
                    sb.append(parseUtil.parse(obj, keys, 1));
            } else {               // 明细数据: {rows.xxx.x1 | }
		
            	// Detail placeholders use the second key: "{$rows.qty}" gives keys ["$rows",
            	// "qty"], looks up "qty" in the record, then in headMap, and otherwise parses as
            	// blank.
            	if(rowMap.containsKey(keys[1])) {
	            	obj = rowMap.get(keys[1]);
	            	
	            } else if(headMap.containsKey(keys[1]))  //兼容偏旁数据处理
	            	obj = headMap.get(keys[1]);
            	else
            		obj = "";
            	
            	// The index passed to parse is the one after the key used for the lookup, 2 here
            	// and 1 for header placeholders.
            	sb.append(parseUtil.parse(obj, keys, 2));
            }

            // 去掉keys[0].keys[1]部分之后, 如有keys[1],说明是格式化部分
            if( field.length > 1 ) sb.append(field[1]);
        }

        // 替换文本
        return sb.toString();
    }
    
    
    /***
     * 写入到新的excel文件中
     * 
     * @param file
     */
    public void writeExcel(String file) {
    	// Writes the workbook currently held by xlsxUtil, which after writePdf is the last page's
    	// filled template.
    	xlsxUtil.writeExcel(file);
    }
    
    /***
     * 写入到指定的 OutputStream 中
     * 
     * @param out
     * @throws IOException
     */
    public void writeExcel(OutputStream out) throws IOException {
    	xlsxUtil.writeExcel(out);
    }
    
    /***
     * 按照已设置的边距生成pdf
     * 
     * @param out
     * @throws DocumentException
     */
    public void writePdf(OutputStream out) throws DocumentException {
    	// Uses the margins stored by setPageSpec, which default to 0.
    	this.writePdf(out, marginLeft, marginRight, marginTop, marginBottom);
    }

    /***
     * 输出pdf文件
     * 
     * @param out
     * @param left
     * @param right
     * @param top
     * @param bottom
     * @throws DocumentException
     */
    public synchronized void writePdf(OutputStream out, float left, float right, float top, float bottom) throws DocumentException {

        // pageWidth and pageHeight are taken as points; rotate swaps them for landscape.
        Rectangle pageSize = new Rectangle(this.pageWidth,this.pageHeight);  //设置pdf默认页面大小

        if (this.rotating) {
            pageSize = pageSize.rotate();
        }

        // 左右上下边距
        Document doc = new Document(pageSize, left, right, top, bottom);

        // The writer is bound to doc before open, as iText requires, and the footer event is
        // attached before the first page starts.
        PdfWriter writer = PdfWriter.getInstance(doc, out);   //创pdf

        //如果需要 增加页码
        if (this.pageNumber) setFooter(writer, pageSize);

        doc.open();

        //
        // 支持多组约定的数据集合输出到pdf文件
        //
        List<PdfPTable> pdfTables = new ArrayList<>();  //多组数据表格临时集合
        // Each group is paged separately; a group without "rows" gets a fresh empty list, which
        // filling then pads to one blank page.
        for (Map<String, List<Map<String, String>>> recordMap : recordMapList) {
            
            this.recordMap = recordMap;
            
            if(this.recordMap.containsKey("rows")) {
                this.record = recordMap.get("rows");
            } else {
                this.record = new ArrayList<>();
            }
            
            pdfTables.addAll(multiPdfTables());
        }

        //将多组数据表格集合 写入pdf文档
        for(PdfPTable table: pdfTables) {
            // Every table is followed by newPage, so each page table starts on its own PDF page.
            doc.add(table);
            doc.newPage();
        }

        doc.close();

        writer.close();

    }
    
    // 生成PDF表格（需要在工作簿，工作表两级节点中找到了模板页面）
    public PdfPTable onePdfTable(Sheet sheet) throws DocumentException {
        // The last row's index, so the loop below also covers rows after never-created ones.
        int maxRow = sheet.getLastRowNum();  //POI 取出是行是从0开始的
        // Column count comes from xlsxUtil for the last row, plus one to turn an index into a
        // count; each row is walked across this many columns.
        int maxCol = xlsxUtil.getMaxColNum(maxRow) + 1;    //POI 取出是列是从0开始的
        
        LOG.debug("-> rowNum=" + maxRow + ", colNum=" + maxCol);
        
        PdfPTable pdfTable = new PdfPTable(maxCol);
        pdfTable.setTotalWidth(xlsxUtil.getColWidth(maxCol));

        // Header rows repeat on each PDF page only for a single-list group; pageHeader is the
        // first detail row's index, so all rows above it repeat.
        if(recordMap.keySet().size() == 1) //只设置当只有一组数据是才设置表头
            pdfTable.setHeaderRows(pageHeader); //PDFTable 依POI 从0行为起始

        PdfPCell pdfCell;
        
        List<Integer> regions = new ArrayList<>();   //用于放合并的单元格地址
        for(int i = 0; i <= maxRow; i++) {
            
            Row row = sheet.getRow(i);
            
            if(row == null) {
                addBlankRow(pdfTable, ROW_HEIGHT);
                continue;
            }
            
            // The Excel row height in points is reused as each cell's height.
            float height = row.getHeightInPoints();
            
            for(int j = 0 ; j < maxCol; j++) {
            	Cell cell = row.getCell(j);
                
            	if(cell != null) {
            		
            	    boolean mergedCell = false;
            	    // Scans every merged region for each cell. The first cell met in a region
            	    // emits one spanning PDF cell and records the region index. Later cells in
            	    // that region emit nothing, because the span already fills their slots.
            	    for(int n = 0; n < sheet.getNumMergedRegions(); n++) {
                        CellRangeAddress region = sheet.getMergedRegion(n);
                        
                        if(!region.isInRange(i, j)) continue; //不在合并范围内
                        
            	        mergedCell = true;
            	        
            	        if(!regions.contains(n)) {
            	            pdfCell = mergedPdfCell(cell, height, region);
            	            pdfTable.addCell(pdfCell);
            	            regions.add(n);
            	            
            	            LOG.debug("->mergedCell... {" + i + "," + j + "}");
            	            
            	            break;
            	        }
            	    }
            		
            	    if(!mergedCell) {
            	        pdfCell = newNormalCell(cell, height);
            	        pdfTable.addCell(pdfCell);
            	    }
            	    
            	} else {
            	    // A missing cell still takes a slot as a borderless cell, so the row stays
            	    // aligned to maxCol.
            	    pdfCell = newBlankCell(height);
            	    pdfTable.addCell(pdfCell);
            	}
            	
            }
        }
        
        return pdfTable;
    }
    
    //多组数据集合到pdf体现
    public List<PdfPTable> multiPdfTables() throws DocumentException { //多页表格集合
        // pages is the ceiling of records × rowScope / pageRows, at least 1: with 25 records,
        // rowScope 1 and pageRows 10, 25 / 10 is 2 and the remainder 5 adds one, giving 3.
        int pages = 1;
        if( pageRows == 0 ) {
            pageRows = 9999;
        } else {
            int rowNum = record.size() * rowScope;
            
            pages = rowNum / pageRows;
            pages = (rowNum % pageRows) > 0 ? pages + 1: pages;
            pages = (pages == 0) ? 1 : pages;
            
            //填充不足页的空白
            if(filling) {
                // Pads record itself, which is the list held in the group map, up to full page
                // capacity: 3 pages × 10 rows / 1 gives 30, so 5 empty maps are added, and
                // putRowValue renders them blank.
                rowNum = pages * pageRows / rowScope;
                for( int i = record.size(); i < rowNum; i++ ) {
                    record.add(new HashMap<>());
                }
            }
        }


        List<PdfPTable> tables = new ArrayList<>(); //分页之后多页表格集合
        for(int p = 0; p < pages; p++) {
            
            //为择机执行标准模板设置条件
            headMap.put ("pageNo", p + 1);
            headMap.put ("pageSize", pages);
            
            //如果数据集合数 不是页拆份数 的整数倍，那么最后一页取后面那个文件
            int count = this.recordMap.keySet().size();
            
            String templ = this.templFile;
            // count is the number of lists in the group; with pageSplit 2 and 3 lists the
            // remainder 1 selects the variant file, while the default 1 always keeps the base
            // template.
            if( count % pageSplit != 0 ) {
                // Replaces the file name's last ".", e.g. "a.xlsx" with remainder 1 becomes
                // "a-1.xlsx".
                templ = templ.replaceFirst("\\.(?=[^./]*$)", "-" + (count % pageSplit) + ".");
            }
            // Reloads the template per page so each fill starts from the untouched placeholders
            // rather than from the previous page's output.
            xlsxUtil = new XlsxUtil(templ);
            xlsxUtil.initWorkbook();
            
            // Fills only the records of page p, e.g. indexes 10 to 19 for p 1 with pageRows 10.
            this.fillExcelSheet(p, pageRows / rowScope);
            PdfPTable pdfTable  = onePdfTable(xlsxUtil.getSheet());
            tables.add(pdfTable);
        }

        return tables;
    }

    private void setFooter(PdfWriter writer, Rectangle pageSize) {
        HeaderFooter headerFooter = new HeaderFooter();

        writer.setBoxSize("art", pageSize);
        writer.setPageEvent(headerFooter);
    }

    private void addBlankRow(PdfPTable pdfTable, float height) {
        PdfPCell pdfCell = newBlankCell(height);
        // Spans all columns so one cell fills the whole missing row.
        pdfCell.setColspan(pdfTable.getNumberOfColumns());
        pdfTable.addCell(pdfCell);
    }

    private PdfPCell newBlankCell(float height) {
        PdfPCell pdfCell = new PdfPCell();
        pdfCell.setBorder(Rectangle.NO_BORDER);
        pdfCell.setFixedHeight(height);
        return pdfCell;
    }

    private PdfPCell newNormalCell(Cell cell, float height) {

        // Font, alignment, border and colours all come from StyleUtil for this cell's workbook
        // style.
        StyleUtil sUtil = new StyleUtil(xlsxUtil.getWorkbook(), cell);
        
        Font font = sUtil.getPdfFont();

        String s = xlsxUtil.getCellValue(cell);
        PdfPCell pdfCell = null;
        
        // Any value containing "image:" becomes an image cell; substring(6) drops the first six
        // characters, which are the prefix when the value starts with it.
        if( s != null && s.contains("image:") ) {   //如果单元格inlineStr值包含"image:"，则该单元格此pdf图片
            pdfCell = new PdfPCell();

            //Header标识“image:”后面跟着是图片地址，所以取6位之后值为图片文件名
            pdfCell.setFixedHeight(height);
            // On failure the stack trace is printed and the cell keeps its fixed height with no
            // image.
            try {
                String url = ConfUtil.appCore() + ConfUtil.getConf("image.url") + s.substring(6);  //部署路径 + 系统配置应用保存的路径（规则）+ 图片名称
                Image image = Image.getInstance(new URL(url));
                LOG.info("url:{}", url);
                pdfCell.setImage(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            Paragraph paragraph = new Paragraph(s, font);
            pdfCell = new PdfPCell(paragraph);
            // Minimum rather than fixed height, so longer text can grow the row, unlike the
            // fixed-height image cell.
            pdfCell.setMinimumHeight(height);
        }
        
        
        pdfCell.setHorizontalAlignment(sUtil.getPdfHAlign());
        pdfCell.setVerticalAlignment(sUtil.getPdfVAlign());
        
        pdfCell.setBorder(sUtil.getPdfBorder());
        sUtil.setCellRGBA(pdfCell);
        sUtil.setLeftRGBA(pdfCell);
        sUtil.setRightRGBA(pdfCell);
        sUtil.setTopRGBA(pdfCell);
        sUtil.setBottomRGBA(pdfCell);
        
        return pdfCell;
    }

    private PdfPCell mergedPdfCell(Cell cell, float height, CellRangeAddress range) {
        PdfPCell pdfCell = newNormalCell(cell, height);
        
        // Spans count both end rows and columns: a region from row 2 to row 4 gives rowSpan 3.
        int rowSpan = range.getLastRow() - range.getFirstRow() + 1;
        int colSpan = range.getLastColumn() - range.getFirstColumn() + 1;

        pdfCell.setRowspan(rowSpan);
        pdfCell.setColspan(colSpan);
        
        return pdfCell;
    }
    
    /* 设置参数 */
    
    // 设置多组数据集合
    public void setRecordMapList(List<Map<String, List<Map<String, String>>>> recordMapList) {
        this.recordMapList = recordMapList;
    }
    
    public void setPageRows(int pageRows, int rowScope) {
        // Rounds pageRows down to a multiple of rowScope, e.g. 30 with rowScope 4 becomes 28;
        // rowScope 0 throws ArithmeticException.
        this.pageRows = (pageRows / rowScope) * rowScope;
        this.rowScope = rowScope;
    }
    
    public void setHeadMap(Map<String, Object> head) {
        headMap = head;
    }
    
    public void setRecord(List<Map<String, String>> record) {
        this.record = record;
    }

    public void setRotating(boolean rotating) {
        this.rotating = rotating;
    }
    
    public void setFilling(boolean filling) {
        this.filling = filling;
    }
    
    public void setPadding(boolean padding) {
        this.padding = padding;
    }

    public void setPageWidth(float pageWidth) {
        // Converts millimetres to points: 210 gives about 595.4.
        this.pageWidth = pageWidth * POINTS_PER_MM;
    }

    public void setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight * POINTS_PER_MM;
    }
    
    public void setPageSplit(int pageSplit) {
        this.pageSplit = pageSplit;
    }

    public void setPageNumber(boolean pageNumber) {
        this.pageNumber = pageNumber;
    }
    
    public void setPageSpec(Map<String, String> templMap) {
        // Every key must be present and numeric: a missing width, height or margin makes
        // parseFloat throw NullPointerException, and a missing split throws NumberFormatException.
        setPageWidth(Float.parseFloat(templMap.get("templWidth")));
        setPageHeight(Float.parseFloat(templMap.get("templHeight")));
        setPageSplit(Integer.parseInt(templMap.get("templSplit")));
        // Flags are true only for the exact string "1".
        setRotating("1".equals(templMap.get("templRotate")));
        setPadding("1".equals(templMap.get("templPadding")));
        setFilling("1".equals(templMap.get("templFilling")));
        setPageNumber("1".equals(templMap.get("templPage")));
        
        // 页边距
        this.marginLeft = Float.parseFloat(templMap.get("templLeft"));
        this.marginRight = Float.parseFloat(templMap.get("templRight"));
        this.marginTop = Float.parseFloat(templMap.get("templTop"));
        this.marginBottom = Float.parseFloat(templMap.get("templBottom"));
        
        // Parsed as short, so values outside -32768 to 32767 throw NumberFormatException;
        // setPageRows then applies the rowScope rounding.
        int pageRows = Short.parseShort(templMap.get("templRowNum")); // 行数
        int rowScope = Short.parseShort(templMap.get("templScope"));  // 范围  设置为1 即可
        setPageRows(pageRows, rowScope);
    }
}
