/*
 * Drives the main window as a user would: buttons are clicked and fields are filled on the Swing
 * event thread, and each modal dialog is found by polling and then closed. While a dialog is
 * modal, the test thread must not block the event thread, so clicks that open one are queued with
 * invokeLater and the tests then wait for the dialog. Standard error is captured once for the
 * whole class, so log checks look for texts anywhere in the run. System properties pick the
 * control address, card file and revocation list, and every test clears them afterwards.
 */
package minoTor;

import static common.Formulario.leng;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import common.Funciones;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Permission;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pruebas de los trabajos de la ventana principal, tal como los une la aplicación.
 * Necesitan una pantalla (xvfb-run donde no la hay).
 */
public class MinoTorTest {

	/**
	 * Collects everything written to standard error; log assertions search this buffer, so they
	 * rely on the logger writing there.
	 */
	private static final ByteArrayOutputStream registro = new ByteArrayOutputStream();
	
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	
	private MinoTor ventana;
	
	@BeforeClass
	public static void capturarRegistro() {
		
		System.setErr(new PrintStream(registro, true));
	}
	
	@After
	public void cerrarVentana() throws Exception {
		
		// These properties are read fresh on each signing and control call, so leaving one set
		// would change the card, revocation list or control address seen by the next test.
		System.clearProperty("minotor.tarjeta");
		System.clearProperty("minotor.revocados");
		System.clearProperty("minotor.control");
		// Disposing every window, dialogs included, keeps a leftover dialog from being found by
		// dialogo() in the next test.
		for (Window w : Window.getWindows())
			EventQueue.invokeAndWait(w::dispose);
	}
	
	@Test
	public void arrancarMuestraLaVentanaEnEspanolYElMensajeComercial() throws Exception {
		
		MinoTor.main(new String[0]);
		assertEquals(leng("_mensaje_comercial"), mensaje());
		
		// The last showing frame is taken as the main window; the commercial message dialog is
		// already closed by then.
		Frame marco = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				marco = f;
		assertEquals(leng("_titulo"), marco.getTitle());
		assertEquals(1, marco.getIconImages().size());
		Set<String> textos = new HashSet<String>();
		// Each label or button becomes "text|tooltip" and goes into a set, so layout order does
		// not matter; the document label and its button are expected to share one tooltip.
		for (Component c : ((JFrame) marco).getContentPane().getComponents())
			if (c instanceof JLabel || c instanceof AbstractButton)
				textos.add((c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText()) + "|" + ((JComponent) c).getToolTipText());
		assertEquals(new HashSet<String>(Arrays.asList(
			leng("_etiqueta_documento") + "|" + leng("_tip_documento_seleccionar"),
			leng("_boton_documento_seleccionar") + "|" + leng("_tip_documento_seleccionar"),
			leng("_etiqueta_pin") + "|" + leng("_tip_pin"),
			leng("_boton_procesar") + "|" + leng("_tip_procesar"),
			leng("_boton_creditos") + "|" + leng("_tip_creditos"))), textos);
		assertTrue(registro.toString().contains(leng("_ventana_principal_inicializada")));
	}
	
	@Test
	public void creditosMuestraLosCreditos() throws Exception {
		
		abrirVentana();
		for (Component c : ventana.jFrame.getContentPane().getComponents())
			if (c instanceof AbstractButton && leng("_boton_creditos").equals(((AbstractButton) c).getText()))
				EventQueue.invokeLater(((AbstractButton) c)::doClick);
		assertEquals(leng("_creditos"), mensaje());
	}
	
	@Test
	public void cerrarRegistraElCierreYTerminaElPrograma() throws Exception {
		
		abrirVentana();
		List<Integer> salida = new ArrayList<Integer>();
		// Every permission is allowed except exit, which is recorded and refused by throwing, so
		// System.exit cannot stop the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permiso) {
			}
			public void checkExit(int estado) {
				salida.add(estado);
				throw new SecurityException();
			}
		});
		try {
			// The refused exit comes back as InvocationTargetException and is swallowed; the
			// manager is removed in finally even if another failure occurs.
			EventQueue.invokeAndWait(() -> ventana.jFrame.dispatchEvent(new WindowEvent(ventana.jFrame, WindowEvent.WINDOW_CLOSING)));
		} catch (InvocationTargetException e) {
			/* La salida impedida. */
		} finally {
			System.setSecurityManager(null);
		}
		// Exactly one exit attempt with status 0 is expected.
		assertEquals(Arrays.asList(0), salida);
		assertTrue(registro.toString().contains(leng("_ventana_cerrada")));
	}
	
	@Test
	public void elegirDocumentosLlenaElCampoYCancelarLoConserva() throws Exception {
		
		abrirVentana();
		File[] documento = { carpeta.newFile("a.txt"), carpeta.newFile("b.txt") };
		elegir(true, documento);
		assertArrayEquals(documento, Funciones.StringToFileArray(ventana.jTextFieldDocumento.getText()));
		// Cancelling must leave the field holding the earlier pair, not c.txt.
		elegir(false, carpeta.newFile("c.txt"));
		assertArrayEquals(documento, Funciones.StringToFileArray(ventana.jTextFieldDocumento.getText()));
	}
	
	@Test
	public void firmarDocumentosYComprimidoDejaUnZipConLasFirmasYEnviaElAviso() throws Exception {
		
		List<String> aviso = new ArrayList<String>();
		// Port 0 lets the system pick a free port. The handler keeps the request body and answers
		// 204 with length -1, meaning no response body.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/control", intercambio -> {
			aviso.add(new String(intercambio.getRequestBody().readAllBytes(), "UTF-8"));
			intercambio.sendResponseHeaders(204, -1);
			intercambio.close();
		});
		servidor.start();
		System.setProperty("minotor.control", "http://127.0.0.1:" + servidor.getAddress().getPort() + "/control");
		
		abrirVentana();
		File a = escribir("a.txt", "uno");
		File b = escribir("b.txt", "dos");
		File zip = carpeta.newFile("comp.zip");
		// One root entry and one under a folder; after extraction sub/d.txt must arrive as plain
		// d.txt.
		try (ZipOutputStream salida = new ZipOutputStream(new FileOutputStream(zip))) {
			salida.putNextEntry(new ZipEntry("c.txt"));
			salida.write("tres".getBytes());
			salida.putNextEntry(new ZipEntry("sub/d.txt"));
			salida.write("cuatro".getBytes());
		}
		elegir(true, a, b, zip);
		firmar("123456");
		assertEquals(leng("_proceso_correcto"), mensaje());
		// The server is stopped only once the sign button is enabled again, so the control notice
		// has been sent before it goes away.
		esperarVentanaHabilitada();
		servidor.stop(0);
		
		// Besides the three inputs, exactly one new entry must remain: the zip of signatures. The
		// originals stay untouched.
		List<String> nuevo = new ArrayList<String>(Arrays.asList(carpeta.getRoot().list()));
		nuevo.removeAll(Arrays.asList("a.txt", "b.txt", "comp.zip"));
		assertEquals(1, nuevo.size());
		assertEquals("uno", Files.readString(a.toPath()));
		TreeMap<String, byte[]> firma = new TreeMap<String, byte[]>();
		try (ZipInputStream entrada = new ZipInputStream(new FileInputStream(new File(carpeta.getRoot(), nuevo.get(0))))) {
			for (ZipEntry e; (e = entrada.getNextEntry()) != null; )
				firma.put(e.getName(), entrada.readAllBytes());
		}
		Set<String> esperado = new HashSet<String>();
		// Four documents (a and b direct, c and d from the zip) times three extensions gives 12
		// expected names.
		for (String d : new String[] { "a", "b", "c", "d" })
			for (String ext : new String[] { "frm", "cer", "tst" })
				esperado.add(d + ".txt.12345678z." + ext);
		assertEquals(esperado, firma.keySet());
		// Verifying d's signature against "cuatro" with the stored certificate shows that the
		// nested zip entry's real content was signed.
		X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(firma.get("d.txt.12345678z.cer")));
		Signature verificacion = Signature.getInstance("SHA256withRSA");
		verificacion.initVerify(certificado);
		verificacion.update("cuatro".getBytes());
		assertTrue(verificacion.verify(firma.get("d.txt.12345678z.frm")));
		// One signing run must produce exactly one notice, whose body begins with the application
		// title.
		assertEquals(1, aviso.size());
		assertTrue(aviso.get(0).startsWith(leng("_titulo")));
	}
	
	@Test
	public void laVentanaCompruebaDocumentosYClaveAntesDeFirmar() throws Exception {
		
		abrirVentana();
		firmar("123456");
		assertEquals(leng("_mensaje_lista_documentos_vacio"), mensaje());
		// A folder path is not a file, so FileArrayIsFile fails and a document error is expected
		// instead of the empty-list message.
		EventQueue.invokeAndWait(() -> ventana.jTextFieldDocumento.setText(carpeta.getRoot().getPath()));
		firmar("123456");
		assertEquals(leng("_mensaje_documento_error"), mensaje());
		elegir(true, escribir("a.txt", "uno"));
		firmar("");
		assertEquals(leng("_clave_incorrecta"), mensaje());
	}
	
	@Test
	public void unErrorDeLaTarjetaNoDejaNadaNuevoYAcabaEnElInforme() throws Exception {
		
		/* Sin servidor de control: el aviso fallido sólo se registra. */
		ServerSocket cerrado = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		cerrado.close();
		System.setProperty("minotor.control", "http://127.0.0.1:" + cerrado.getLocalPort() + "/control");
		abrirVentana();
		File zip = carpeta.newFile("comp.zip");
		try (ZipOutputStream salida = new ZipOutputStream(new FileOutputStream(zip))) {
			salida.putNextEntry(new ZipEntry("c.txt"));
		}
		elegir(true, escribir("a.txt", "uno"), zip);
		
		firmar("000000");
		// Each failure shows two dialogs in order: the specific error, whose text begins with that
		// key's text, and then the general failure message.
		assertTrue(mensaje().startsWith(leng("_firmador_error_13")));
		assertEquals(leng("_proceso_incorrecto"), mensaje());
		esperarVentanaHabilitada();
		assertTrue(registro.toString().contains(leng("_control_error")));
		
		System.setProperty("minotor.tarjeta", "stubs/tarjeta_caducada.p12");
		firmar("123456");
		assertEquals(leng("_firmador_error_17"), mensaje());
		assertEquals(leng("_proceso_incorrecto"), mensaje());
		esperarVentanaHabilitada();
		
		// The default card's serial is written in lowercase hex, one per line, which is the form
		// Certificado.estaRevocado compares case-insensitively.
		KeyStore tarjeta = KeyStore.getInstance("PKCS12");
		tarjeta.load(new FileInputStream("stubs/tarjeta.p12"), "123456".toCharArray());
		String serie = ((X509Certificate) tarjeta.getCertificate(tarjeta.aliases().nextElement())).getSerialNumber().toString(16);
		System.setProperty("minotor.revocados", escribir("revocados.lst", serie).getPath());
		// Clearing the card property returns to the default card, so only revocation can cause
		// this failure.
		System.clearProperty("minotor.tarjeta");
		firmar("123456");
		assertEquals(leng("_firmador_error_18"), mensaje());
		assertEquals(leng("_proceso_incorrecto"), mensaje());
		esperarVentanaHabilitada();
		
		// After three failed runs, only the inputs and the revocation list remain: no working
		// folder and no zip.
		assertEquals(new HashSet<String>(Arrays.asList("a.txt", "comp.zip", "revocados.lst")), new HashSet<String>(Arrays.asList(carpeta.getRoot().list())));
	}
	
	/**
	 * Abre la ventana como main y cierra el mensaje comercial.
	 */
	private void abrirVentana() throws Exception {
		
		// The window is built and shown on the event thread; the commercial message must then be
		// dismissed before any other dialog can be found.
		EventQueue.invokeAndWait(() -> {
			ventana = new MinoTor();
			ventana.jFrame.setVisible(true);
		});
		assertEquals(leng("_mensaje_comercial"), mensaje());
	}
	
	/**
	 * Marca los documentos en el selector y lo acepta o lo cancela.
	 */
	private void elegir(boolean aceptar, File... documento) throws Exception {
		
		// The selector is modal, so the click is queued and the test waits for the JFileChooser
		// instead.
		EventQueue.invokeLater(ventana.jButtonDocumento::doClick);
		JFileChooser selector = dialogo(JFileChooser.class);
		// The selector must open in the platform's default directory on every click, not in the
		// last folder used.
		assertEquals(FileSystemView.getFileSystemView().getDefaultDirectory(), selector.getCurrentDirectory());
		EventQueue.invokeAndWait(() -> {
			selector.setSelectedFiles(documento);
			if (aceptar)
				selector.approveSelection();
			else
				selector.cancelSelection();
		});
		// The empty task runs after the events queued by closing the selector, so the text field
		// is updated before callers read it.
		EventQueue.invokeAndWait(() -> {});
	}
	
	private void firmar(String pin) throws Exception {
		
		EventQueue.invokeAndWait(() -> ventana.jPasswordClave.setText(pin));
		// Queued, not awaited, since signing ends in modal result dialogs that mensaje() must
		// close.
		EventQueue.invokeLater(ventana.jButtonFirmarTarjeta::doClick);
	}
	
	private void esperarVentanaHabilitada() throws InterruptedException {
		
		// Waits at most 100 × 100 ms = 10 s for the sign button to be enabled again, then requires
		// the PIN field to be enabled too.
		for (int i = 0; i < 100 && !ventana.jButtonFirmarTarjeta.isEnabled(); i++)
			Thread.sleep(100);
		assertTrue(ventana.jButtonFirmarTarjeta.isEnabled() && ventana.jPasswordClave.isEnabled());
	}
	
	private File escribir(String nombre, String texto) throws Exception {
		
		File fichero = new File(carpeta.getRoot(), nombre);
		Files.writeString(fichero.toPath(), texto);
		return fichero;
	}
	
	/**
	 * Mensaje del diálogo que se muestra, tras cerrarlo.
	 */
	private static String mensaje() throws Exception {
		
		// Setting the value closes the option pane's dialog; the message is read afterwards and
		// returned as text.
		JOptionPane panel = dialogo(JOptionPane.class);
		EventQueue.invokeAndWait(() -> panel.setValue(JOptionPane.OK_OPTION));
		return panel.getMessage().toString();
	}
	
	/**
	 * Espera a que se muestre un diálogo con un componente del tipo dado.
	 */
	private static <T> T dialogo(Class<T> tipo) throws InterruptedException {
		
		// Polls for up to 300 × 100 ms ≈ 30 s. A dialog matches when its first content-pane
		// component has the requested type, which is how option panes are told apart from file
		// choosers.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& tipo.isInstance(((JDialog) w).getContentPane().getComponent(0)))
					return tipo.cast(((JDialog) w).getContentPane().getComponent(0));
			Thread.sleep(100);
		}
		throw new AssertionError("No se muestra " + tipo.getSimpleName());
	}
}
