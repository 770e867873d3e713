package quasalor.admedfx;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;

/** Test support for the consultation's activities: a patient's appointment, a window for a view, dialog answers, PDF text. */
public final class ConsultationFx
{
	private ConsultationFx() {}

	/**
	 * A demo booking of the Demo doctor (the start makes three a day from two days before today to
	 * two days after it): the index-th patient, counting from the bookings nearest to today.
	 */
	public static Appointment patientAppointment(int index) throws Exception
	{
		User demo = DemoFx.start();
		LocalDate today = LocalDate.now();
		SelectQuery qry = new SelectQuery(Appointment.class, ExpressionFactory.betweenExp("appointmentDate",
				Date.valueOf(today.minusDays(2)), Date.valueOf(today.plusDays(2))));
		@SuppressWarnings("unchecked")
		List<Appointment> apts = demo.getObjectContext().performQuery(qry);
		List<Appointment> booked = apts.stream()
				.filter(apt -> apt.getClient_id() != null && !apt.getClient_id().isEmpty())
				.filter(apt -> demo.getId().equals(apt.getSpecialistInfo().getId()))
				.sorted(Comparator.comparing((Appointment apt) -> Math.abs(apt.getAppointmentDate().toLocalDate().toEpochDay() - today.toEpochDay()))
						.thenComparing(Appointment::getAppointmentNo))
				.filter(distinctPatient())
				.collect(Collectors.toList());
		return booked.get(index);
	}

	private static Predicate<Appointment> distinctPatient()
	{
		java.util.Set<String> seen = new java.util.HashSet<>();
		return apt -> seen.add(apt.getClient_id());
	}

	/** Shows the view in a window of its own, as the consultation's tab would. */
	public static Stage show(Node view) throws Exception
	{
		return DemoFx.onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) view, 1100, 760));
			stage.getScene().getStylesheets().add("/styles/base.css");
			stage.show();
			return stage;
		});
	}

	/** The first node of this type in the window that passes the test, or null. */
	public static <T> T find(Window win, Class<T> type, Predicate<T> test)
	{
		if (win.getScene() == null)
			return null;
		for (Node node : win.getScene().getRoot().lookupAll("*"))
			if (type.isInstance(node) && test.test(type.cast(node)))
				return type.cast(node);
		return null;
	}

	public static String pdfText(byte[] pdf) throws Exception
	{
		try (PDDocument doc = PDDocument.load(new ByteArrayInputStream(pdf)))
		{
			return new PDFTextStripper().getText(doc);
		}
	}

	public static void close(Stage stage) throws Exception
	{
		DemoFx.onFx(() -> { stage.close(); return null; });
	}
}
