package quasalor.admedfx.organizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.lang.reflect.Method;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.AgendaAppointment;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.swing.PageableTable;
import quasalor.swing.PrintableTable;

/**
 * The day planner print: the contact list and the code layout that SwingDayPlannerPrint
 * hands to the printer paint today's appointments onto the page (the printer itself is a device).
 */
class DayPlannerPrintTest
{
	/** The print's table in this layout, laid out in a window as on screen, as the printer job pages it; on the Swing thread. */
	private static PageableTable pages(SwingDayPlannerPrint print, String layout) throws Exception
	{
		Method build = SwingDayPlannerPrint.class.getDeclaredMethod(layout);
		build.setAccessible(true);
		PrintableTable table = (PrintableTable) build.invoke(print);
		table.setPreferredScrollableViewportSize();
		javax.swing.JFrame frame = new javax.swing.JFrame();
		frame.add(new javax.swing.JScrollPane(table));
		frame.pack();
		return new PageableTable(table, false);
	}

	@Test
	void contactListAndCodeLayoutPaintTheDaysAppointments() throws Exception
	{
		User user = DemoFx.start();
		Specialist doctor = VisionsMap.getAllDoctors().stream().filter(spec -> spec.getId().equals(user.getId())).findFirst().get();
		List<AgendaAppointment> day = doctor.getAppointmentsFor(Date.valueOf(LocalDate.now()));
		assertFalse(day.isEmpty());
		for (Codes2Print codes : new Codes2Print[] { Codes2Print.NO_CODES, Codes2Print.PROCEDURE_CODES })
		{
			SwingDayPlannerPrint print = new SwingDayPlannerPrint(doctor, day, "today", codes);
			String layout = codes == Codes2Print.NO_CODES ? "getContactTableLayout" : "getCodeTableLayout";
			BufferedImage page = new BufferedImage(600, 850, BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> {
				try
				{
					PageableTable pages = pages(print, layout);
					PageFormat format = pages.getPageFormat(0);
					Graphics2D g = page.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, page.getWidth(), page.getHeight());
					assertTrue(pages.getPrintable(0).print(g, format, 0) == Printable.PAGE_EXISTS);
					g.dispose();
				} catch (Exception e)
				{
					throw new AssertionError(e);
				}
			});
			int inked = 0;
			for (int y = 150; y < page.getHeight(); y++)
				for (int x = 0; x < page.getWidth(); x++)
					if ((page.getRGB(x, y) & 0xFF) < 128)
						inked++;
			assertTrue(inked > 500, layout + " printed the rows");
		}
	}

	@Test
	void aLongContactListPrintsEveryRowOnTheCountedPages() throws Exception
	{
		User user = DemoFx.start();
		Specialist doctor = VisionsMap.getAllDoctors().stream().filter(spec -> spec.getId().equals(user.getId())).findFirst().get();
		List<AgendaAppointment> day = doctor.getAppointmentsFor(Date.valueOf(LocalDate.now()));
		// Rows of 30 in a table 960 wide are scaled to 524/960 on A4 portrait, 16.375 high, and 42
		// fit in the 700 points left under the titles and header: 297 rows take 8 pages, where
		// an estimate from the table's height, 297 * 16.375 / 700.6, would give 7 and leave 3 rows out.
		List<AgendaAppointment> longDay = new java.util.ArrayList<>();
		for (int row = 0; row < 297; row++)
			longDay.add(day.get(row % day.size()));
		SwingDayPlannerPrint print = new SwingDayPlannerPrint(doctor, longDay, "today", Codes2Print.NO_CODES);
		BufferedImage page = new BufferedImage(600, 850, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				PageableTable pages = pages(print, "getContactTableLayout");
				int count = pages.getNumberOfPages();
				for (int pg = 0; pg < count; pg++)
					assertEquals(Printable.PAGE_EXISTS, pages.getPrintable(pg).print(page.createGraphics(), pages.getPageFormat(pg), pg), "page " + pg + " of " + count);
				assertEquals(Printable.NO_SUCH_PAGE, pages.getPrintable(count).print(page.createGraphics(), pages.getPageFormat(count), count), "page " + count + " (0-based) still printed rows after the " + count + " counted pages; 1 is NO_SUCH_PAGE, 0 PAGE_EXISTS");
			} catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
	}
}
