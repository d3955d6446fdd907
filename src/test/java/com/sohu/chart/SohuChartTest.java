/*
 * Builds small spreadsheets in temporary files, runs SohuChart.main on them, and reopens the
 * result to check the chart it added. book writes the input sheet, chartSheet checks sheet order
 * and chart count after the run, and chartEndColumn reads how far right the chart reaches. The
 * tests cover series references, chart width for short and long data, stray cells and gaps, and
 * calls that must leave the file byte-for-byte unchanged.
 */
package com.sohu.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;

public class SohuChartTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so every book call writes to
	 * its own new file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// sourceData with headers mem, cpu_time, cpu, cpu_waring and the given number of numeric rows,
	// leaving out blankRow when it is above 0
	private String book(int rows, int noteColumn, int blankRow) throws Exception {
		XSSFWorkbook workBook = new XSSFWorkbook();
		XSSFSheet sheet = workBook.createSheet("sourceData");
		String[] headers = { "mem", "cpu_time", "cpu", "cpu_waring" };
		// The bound is inclusive because row 0 holds the headers; data cells hold r * 10 + c, so
		// row 2, column C holds 22.
		for (int r = 0; r <= rows; r++) {
			if (r > 0 && r == blankRow) continue;
			XSSFRow row = sheet.createRow(r);
			for (int c = 0; c < headers.length; c++) {
				if (r == 0) row.createCell(c).setCellValue(headers[c]);
				else row.createCell(c).setCellValue(r * 10 + c);
			}
		}
		// With noteColumn above 0, row 3 must exist, so blankRow must not be 3.
		if (noteColumn > 0) sheet.getRow(3).createCell(noteColumn).setCellValue("note");
		File file = folder.newFile();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			workBook.write(fos);
		}
		return file.getPath();
	}

	private XSSFDrawing chartSheet(String path) throws Exception {
		XSSFWorkbook workBook = new XSSFWorkbook(path);
		// The chart sheet must come first, ahead of the data sheet.
		assertEquals("CpuChart", workBook.getSheetName(0));
		assertEquals("sourceData", workBook.getSheetName(1));
		XSSFDrawing drawing = workBook.getSheetAt(0).getDrawingPatriarch();
		assertEquals(1, drawing.getCharts().size());
		return drawing;
	}

	private int chartEndColumn(XSSFDrawing drawing) {
		// This is the zero-based end column of the first anchor on the drawing.
		return drawing.getCTDrawing().getTwoCellAnchorArray(0).getTo().getCol();
	}

	@Test
	public void chartsMarkAndWarningOverTimeColumn() throws Exception {
		String path = book(30, 0, 0);
		SohuChart.main(new String[] { path, "CpuChart", "cpu" });
		XSSFDrawing drawing = chartSheet(path);
		CTLineSer[] series = drawing.getCharts().get(0).getCTChart().getPlotArea()
				.getLineChartArray(0).getSerArray();
		assertEquals(2, series.length);
		// With 30 data rows below the header, the ranges span spreadsheet rows 2 to 31.
		String[][] expected = { { "cpu", "$C$2:$C$31" }, { "warning", "$D$2:$D$31" } };
		for (int i = 0; i < 2; i++) {
			assertEquals(expected[i][0], series[i].getTx().getV());
			assertEquals("sourceData!$B$2:$B$31", series[i].getCat().getNumRef().getF());
			assertEquals("sourceData!" + expected[i][1], series[i].getVal().getNumRef().getF());
		}
		assertEquals(30, chartEndColumn(drawing));
	}

	@Test
	public void chartWidthScalesDownPastFiftyRows() throws Exception {
		String path = book(120, 0, 0);
		SohuChart.main(new String[] { path, "CpuChart", "cpu" });
		assertEquals(24, chartEndColumn(chartSheet(path)));
	}

	@Test
	public void dataCellRightOfLastHeaderOrBlankRowStillChartsAllRows() throws Exception {
		String path = book(30, 8, 5);
		SohuChart.main(new String[] { path, "CpuChart", "cpu" });
		assertEquals(30, chartEndColumn(chartSheet(path)));
	}

	@Test
	public void missingFileOrUnknownMarkFailsAndLeavesFileUnchanged() throws Exception {
		String path = book(30, 0, 0);
		byte[] before = Files.readAllBytes(new File(path).toPath());
		// The first argument set names a file that does not exist, and the second names an unknown
		// mark, "disk"; either exception type counts as the expected failure.
		for (String[] args : new String[][] { { path + ".missing", "CpuChart", "cpu" }, { path, "CpuChart", "disk" } }) {
			try {
				SohuChart.main(args);
				fail("no error for " + args[0] + " " + args[2]);
			} catch (FileNotFoundException | NullPointerException e) {
			}
		}
		// Called with no mark, main must return normally, and the file must match the bytes read
		// before any of the calls.
		SohuChart.main(new String[] { path, "CpuChart" });
		assertArrayEquals(before, Files.readAllBytes(new File(path).toPath()));
	}
}
