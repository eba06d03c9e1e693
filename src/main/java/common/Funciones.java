package common;

import static common.Formulario.leng;
import static common.Formulario.log;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Funciones comunes de la aplicación: ventana, selección de documentos
 * y tratamiento de ficheros y directorios.
 * 
 */
public class Funciones {

	/**
	 * Devuelve el icono de la ventana.
	 * @return Imagen del icono (src/main/resources/icono.png).
	 */
	public static Image iniciar_icono() {
		
		return new ImageIcon(Funciones.class.getResource("/icono.png")).getImage();
	}
	
	/**
	 * Muestra el mensaje comercial de la aplicación.
	 * @param ventana - Ventana sobre la que se muestra el mensaje.
	 */
	public static void mostrarMensajeComercial(JFrame ventana) {
		
		JOptionPane.showMessageDialog(ventana, leng("_mensaje_comercial"), leng("_titulo_mensaje_informacion"), JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Convierte los ficheros seleccionados en una cadena,
	 * separando sus rutas con el separador de rutas del sistema.
	 * @param fichero - Ficheros seleccionados.
	 * @return Cadena con las rutas, o "" si no hay ficheros.
	 */
	public static String FileArrayToString(File[] fichero) {
		
		ArrayList<String> ruta = new ArrayList<String>();
		for (File f : fichero)
			ruta.add(f.getAbsolutePath());
		return String.join(File.pathSeparator, ruta);
	}
	
	/**
	 * Convierte la cadena escrita por FileArrayToString en los ficheros que contiene.
	 * @param cadena - Cadena con las rutas.
	 * @return Ficheros de la cadena.
	 */
	public static File[] StringToFileArray(String cadena) {
		
		if (cadena.isEmpty())
			return new File[0];
		String[] ruta = cadena.split(Pattern.quote(File.pathSeparator));
		File[] fichero = new File[ruta.length];
		for (int i=0; i<ruta.length; i++)
			fichero[i] = new File(ruta[i]);
		return fichero;
	}
	
	/**
	 * Comprueba que todas las entradas son ficheros existentes.
	 * @param fichero - Ficheros a comprobar.
	 * @return TRUE si todos son ficheros existentes.
	 */
	public static boolean FileArrayIsFile(File[] fichero) {
		
		for (File f : fichero)
			if (! f.isFile())
				return false;
		return true;
	}
	
	/**
	 * Devuelve el instante actual en milisegundos.
	 * @return Milisegundos, como cadena.
	 */
	public static String aleatorio_milisegundos() {
		
		return String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * Crea un directorio dentro de otro.
	 * @param directorio - Directorio donde se crea.
	 * @param nombre - Nombre del nuevo directorio.
	 * @return Ruta del nuevo directorio.
	 */
	public static String crear_directorio(String directorio, String nombre) {
		
		File nuevo = new File(directorio, nombre);
		nuevo.mkdirs();
		return nuevo.getPath();
	}
	
	/**
	 * Copia los ficheros al directorio, reemplazando los del mismo nombre.
	 * Sin ficheros (null) no hace nada.
	 * @param fichero - Ficheros a copiar.
	 * @param directorio - Directorio de destino.
	 */
	public static void copiar_ficheros_a_directorio(File[] fichero, String directorio) {
		
		if (fichero == null)
			return;
		try {
			for (File f : fichero)
				Files.copy(f.toPath(), new File(directorio, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			log.error(e.toString());
		}
	}
	
	/**
	 * Comprueba si la expresión regular se encuentra en el nombre.
	 * @param nombre - Nombre a comprobar.
	 * @param patron - Expresión regular.
	 * @return TRUE si la expresión se encuentra en alguna parte del nombre.
	 */
	public static boolean es_coincidente(String nombre, String patron) {
		
		return Pattern.compile(patron).matcher(nombre).find();
	}
	
	/**
	 * Extrae en el mismo directorio, sin sus carpetas, los ficheros de
	 * cada comprimido zip del directorio cuyo nombre cumpla el patrón.
	 * @param directorio - Directorio de trabajo.
	 * @param patron - Expresión regular de los comprimidos.
	 */
	public static void descomprimir_todos_los_comprimidos_del_directorio(String directorio, String patron) {
		
		for (File comprimido : ficheros(directorio, patron)) {
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(comprimido))) {
				for (ZipEntry entrada; (entrada = zip.getNextEntry()) != null; )
					if (! entrada.isDirectory())
						Files.copy(zip, new File(directorio, new File(entrada.getName()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				log.error(comprimido + ": " + e.toString());
			}
		}
	}
	
	/**
	 * Elimina los ficheros del directorio cuyo nombre cumpla el patrón.
	 * @param directorio - Directorio de trabajo.
	 * @param patron - Expresión regular de los ficheros a eliminar.
	 */
	public static void eliminar_archivos_por_extension(String directorio, String patron) {
		
		for (File f : ficheros(directorio, patron))
			f.delete();
	}
	
	/**
	 * Comprime en un zip, con el nombre del directorio, los ficheros cuyo nombre
	 * cumpla el patrón (los derivados de la firma) y elimina todos los demás.
	 * Si el directorio ya no existe no hace nada.
	 * @param directorio - Directorio de trabajo.
	 * @param patron - Expresión regular de los ficheros derivados de la firma.
	 */
	public static void comprimir_firmas_y_eliminar_los_archivos_descomprimidos(String directorio, String patron) {
		
		File[] fichero = new File(directorio).listFiles();
		if (fichero == null)
			return;
		File comprimido = new File(directorio, new File(directorio).getName() + "." + leng("_extension"));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(comprimido))) {
			for (File f : fichero) {
				if (es_coincidente(f.getName(), patron)) {
					zip.putNextEntry(new ZipEntry(f.getName()));
					Files.copy(f.toPath(), zip);
				}
				f.delete();
			}
		} catch (IOException e) {
			log.error(comprimido + ": " + e.toString());
		}
	}
	
	/**
	 * Elimina el directorio y todo su contenido.
	 * Si el directorio ya no existe no hace nada.
	 * @param directorio - Directorio a eliminar.
	 */
	public static void borrar_directorio(String directorio) {
		
		File[] fichero = new File(directorio).listFiles();
		if (fichero != null)
			for (File f : fichero)
				borrar_directorio(f.getPath());
		new File(directorio).delete();
	}
	
	/**
	 * Ficheros del directorio cuyo nombre cumpla el patrón.
	 */
	private static ArrayList<File> ficheros(String directorio, String patron) {
		
		ArrayList<File> lista = new ArrayList<File>();
		File[] fichero = new File(directorio).listFiles();
		if (fichero != null)
			for (File f : fichero)
				if (es_coincidente(f.getName(), patron))
					lista.add(f);
		return lista;
	}
}
