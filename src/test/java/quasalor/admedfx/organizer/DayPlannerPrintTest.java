package quasalor.admedfx.organizer;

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
					Method build = SwingDayPlannerPrint.class.getDeclaredMethod(layout);
					build.setAccessible(true);
					PrintableTable table = (PrintableTable) build.invoke(print);
					table.setPreferredScrollableViewportSize();
					javax.swing.JFrame frame = new javax.swing.JFrame();
					frame.add(new javax.swing.JScrollPane(table));
					frame.pack();
					PageableTable pages = new PageableTable(table, false);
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
}
