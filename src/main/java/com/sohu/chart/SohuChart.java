/*
 * Reads an .xlsx workbook, adds a new sheet holding a line chart built from columns of the sheet
 * named "sourceData", and writes the workbook back over the same file. addChartSheet opens the
 * file and then calls getNumber, drawChart and saveXlsx in that order. drawChart needs the header
 * maps that getNumber fills, and saveXlsx writes out the chart and sheet order that drawChart set.
 * The workbook, both sheets and the three maps are instance fields shared by these steps.
 */
package com.sohu.chart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.charts.AxisCrosses;
import org.apache.poi.ss.usermodel.charts.AxisPosition;
import org.apache.poi.ss.usermodel.charts.ChartAxis;
import org.apache.poi.ss.usermodel.charts.ChartDataSource;
import org.apache.poi.ss.usermodel.charts.DataSources;
import org.apache.poi.ss.usermodel.charts.LegendPosition;
import org.apache.poi.ss.usermodel.charts.LineChartSeries;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.charts.XSSFCategoryAxis;
import org.apache.poi.xssf.usermodel.charts.XSSFChartLegend;
import org.apache.poi.xssf.usermodel.charts.XSSFLineChartData;

public class SohuChart {

	public static void main(String[] argc) throws Exception {
		// With any other argument count the program returns without reading or writing a file.
		if(argc.length != 3) return;
		
		String xlsxPath = argc[0];
		String target_sheet_name = argc[1];
		String markName = argc[2];	
		
		new SohuChart().addChartSheet(xlsxPath, target_sheet_name, markName);		
	}

	public void addChartSheet(String xlsx_path, String target_sheet_name, String mark_name) throws IOException {

		mXlsxPath = xlsx_path;
		mTargetSheetName = target_sheet_name;
		mMarkName = mark_name;
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(mXlsxPath));
			workBook = new XSSFWorkbook(fis);
			
			// getSheet returns null when no sheet has this name, and getNumber then throws
			// NullPointerException on it.
			sourceWorkSheet = workBook.getSheet("sourceData");
			targetWorkSheet = workBook.createSheet(mTargetSheetName);
			
			getNumber();
			drawChart();
			saveXlsx();
					
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (NullPointerException e) {
			throw e;
		} finally {
			// A failure to close is ignored, so any exception already thrown, or a normal return,
			// is what the caller sees.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {

			}
		}	
	}

	/**
	 * Fills three maps from the source sheet: the header row gives column-to-name and
	 * name-to-column entries, and every later row updates each header's last row index. The maps
	 * are cleared first so a reused instance starts empty. A repeated header name keeps the
	 * rightmost column in mMarkMap2.
	 */
	private void getNumber() {
		mMap.clear();
		mMarkMap.clear();
		mMarkMap2.clear();
		int row_index = 1;
		Iterator<Row> rowIterator = sourceWorkSheet.rowIterator();
		while(rowIterator.hasNext()) {
			Row row = rowIterator.next();
			Iterator<Cell> cellIterator = row.cellIterator();
			// row_index counts rows as the iterator yields them, and the iterator skips rows that
			// do not exist, so the first existing row is taken as the header.
			if(row_index == 1) {
				while(cellIterator.hasNext()) {
					Cell cell = cellIterator.next();
					//取出列坐标
					int value = cell.getColumnIndex();
					mMarkMap.put(value, cell.toString());//column index to header name
					mMarkMap2.put(cell.toString(), value);
				}
			} else {
				while(cellIterator.hasNext()) {
					Cell cell = cellIterator.next();
					//取出列坐标
					int value = cell.getColumnIndex();
					// A cell under a column with no header gives a null name, which becomes a null
					// key in mMap.
					String name = mMarkMap.get(value);
					// Later rows overwrite earlier ones, so each header maps to the 0-based index
					// of the last row holding a cell in that column, blank rows between included.
					// With a header and 30 data rows this gives 30, which is the inclusive end row
					// for the ranges starting at row 1.
					mMap.put(name, row.getRowNum());
				}
			}
            
            row_index++; 
		}
	}
	
	private void drawChart() {
		
		XSSFDrawing drawing = targetWorkSheet.createDrawingPatriarch();
		int num = 0;
		XSSFClientAnchor anchor_position = null;
		XSSFChart chart = null;
		XSSFLineChartData data = null;
		
	    // Header names are looked up by suffix: "<mark>_time" for the x column, "<mark>" for
	    // values and "<mark>_waring" for the second series. A missing header unboxes null and
	    // throws NullPointerException, which addChartSheet() passes on before the file is written.
	    int x_axis_column = mMarkMap2.get(mMarkName + "_time");
	    int y_axis_column = mMarkMap2.get(mMarkName);
	    int warning_column = mMarkMap2.get(mMarkName + "_waring");
	    mTimeNumer = mMap.get(mMarkName + "_time");
	    mRowNumer = mMap.get(mMarkName);
	    
	    // chart width in columns, scaled down as the row count grows
	    if(mRowNumer > 0 && mRowNumer <= 50) {
	    	num = mRowNumer;
	    }
	    // The first two checks stand apart from the else-if chain below, so only one of them
	    // applies. For example, 300 rows give 60 columns, 5000 give 100 and 200000 give 200. Zero
	    // or negative counts leave num at 0.
	    if(mRowNumer > 50 && mRowNumer <= 500) {
	    	num = mRowNumer / 5;
	    }
	    
	    if(mRowNumer > 500 && mRowNumer <= 1000) {
	    	num = mRowNumer / 10;
	    } else if(mRowNumer > 1000 && mRowNumer <= 10000) {
	    	num = mRowNumer / 50;
	    } else if(mRowNumer > 10000 && mRowNumer <= 50000) {
	    	num = mRowNumer / 100;
	    } else if(mRowNumer > 50000 && mRowNumer <= 100000) {
	    	num = mRowNumer / 500;
	    } else if(mRowNumer > 100000) {
	    	num = mRowNumer / 1000;
	    }
	    // The first four arguments are offsets inside cells. The chart spans columns 0 to num and
	    // rows 5 to 20 of the new sheet.
	    anchor_position = drawing.createAnchor(0,0,0,0,0, 5, num, 20);
		chart = drawing.createChart(anchor_position);
		XSSFChartLegend legend = chart.getOrCreateLegend(); 
        legend.setPosition(LegendPosition.BOTTOM); 
		data = chart.getChartDataFactory().createLineChartData();
		// Use a category axis for the bottom axis
        XSSFCategoryAxis bottomAxis = chart.getChartAxisFactory().createCategoryAxis(AxisPosition.BOTTOM);   	
		ChartAxis leftAxis = chart.getChartAxisFactory().createValueAxis(AxisPosition.LEFT);
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		
		// Each range starts at row 1, after the header at row 0. The x range ends at the time
		// column's last row, while the value ranges end at the value column's last row.
		ChartDataSource<Number> xs = DataSources.fromNumericCellRange( sourceWorkSheet,  new CellRangeAddress(1, mTimeNumer, x_axis_column, x_axis_column));
		ChartDataSource<Number> ys = DataSources.fromNumericCellRange( sourceWorkSheet,  new CellRangeAddress(1, mRowNumer, y_axis_column, y_axis_column));
		ChartDataSource<Number> waring_point = DataSources.fromNumericCellRange( sourceWorkSheet,  new CellRangeAddress(1, mRowNumer, warning_column, warning_column));
		LineChartSeries chartSeries = data.addSeries(xs, ys);
		// Both series share the same x values, so the two lines are drawn against one category
		// axis.
		LineChartSeries chartSeries1 = data.addSeries(xs, waring_point);
		chartSeries.setTitle(mMarkName);		
		chartSeries1.setTitle("warning");		
		
		//set chart sheet order
		int sheed_size = workBook.getNumberOfSheets();
		// Moves "sourceData" to the last position, so the new chart sheet comes before it.
		workBook.setSheetOrder("sourceData", sheed_size - 1);
		chart.plot(data, new ChartAxis[] { bottomAxis, leftAxis });
	}

	/**
	 * Writes to the path the workbook was read from, replacing the file's contents.
	 */
	private void saveXlsx() throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(mXlsxPath));
			workBook.write(fos);//操作结束，输出文件
			
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {

			}
		}
	}
	
	
	private String mXlsxPath;
	private String mTargetSheetName;
	private String mSourceSheetName;
	private String mMarkName;
	private String mDataPath;
	private String mSheetName;
	private String mIndex;
	private int mTimeNumer;
	private int mRowNumer;
	private int mColumnNumer;

	/**
	 * Header name to the last 0-based row index holding a cell in that column.
	 */
	private HashMap<String,Integer> mMap = new HashMap<String,Integer>();
	/**
	 * Column index to header text, taken from the header row.
	 */
	private HashMap<Integer, String> mMarkMap = new HashMap<Integer, String>();
	/**
	 * Header text to column index, the reverse of mMarkMap.
	 */
	private HashMap<String,Integer> mMarkMap2 = new HashMap<String,Integer>();
		
	private XSSFSheet targetWorkSheet = null;
	private XSSFSheet sourceWorkSheet = null;
	private XSSFSheet workSheet = null;
	private XSSFWorkbook workBook = null;
}
