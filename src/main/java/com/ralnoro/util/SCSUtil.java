/*
 * Static helpers for formatting and parsing dates in several fixed patterns, checking order ids,
 * opening locations on the desktop, placing a per-OS launch script, and handling SSH keys for
 * JGit. It also runs external processes while draining their output, and converts objects to and
 * from bytes with Java serialization. The SSH path constants are built once from the user.home and
 * user.name system properties. sshKeyGen(), addDefaultIdentity and testSSHConnection all use
 * PRIVATE_KEY_PATH, so the no-argument key generation has to run before the other two can
 * authenticate.
 */
package com.ralnoro.util;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.ralnoro.git.SCSGitWrapper;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.exec.OS;
import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.util.FS;

public class SCSUtil {

    /**
     * Two-digit month, day, hour and minute fields on a 12-hour clock, ending with the AM/PM
     * marker.
     */
    private static final String PADDED_DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";
    private static final String DATE_FORMAT = "MMM d, yyyy h:mm a z";
    /**
     * Fourteen digits: four-digit year, then month, day, 24-hour hour, minute and second.
     * getDateFromStr depends on this fixed length.
     */
    private static final String SPICE_DATE_TIME_FORMAT = "yyyyMMddHHmmss";
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS zzz";

    /**
     * matches() requires the whole id to fit, so an id is valid only if it has 1 to 16 characters,
     * each a word character, space or hyphen. A 17-character id fails.
     */
    private static final Pattern ORDER_ID_PATTERN = Pattern.compile("(\\w| |-){1,16}");

    public static final String SSH_DIR = System.getProperty("user.home") + File.separator + ".ssh";
    public static final String DEFAULT_IDENTITY = "id_rsa_git";
    public static final String PUBLIC_KEY_PATH = SSH_DIR + File.separator + DEFAULT_IDENTITY + ".pub";
    public static final String PRIVATE_KEY_PATH = SSH_DIR + File.separator + DEFAULT_IDENTITY;
    public static final String DEFAULT_COMMENT = System.getProperty("user.name") + " git key";

    public static String formatDatePadded(Date d) {
        return new SimpleDateFormat(PADDED_DATE_FORMAT).format(d);
    }

    public static String formatDate(Date d) {
        return new SimpleDateFormat(DATE_FORMAT).format(d);
    }

    /**
     * Input shorter than 14 characters returns null instead of throwing. Longer input is cut to
     * its first 14 characters, so any trailing digits are ignored. The digits are read as GMT.
     */
    public static Date getDateFromStr(String dateStr) throws ParseException {
        if (dateStr.length() < 14) {
            return null;
        }
        SimpleDateFormat ft = new SimpleDateFormat (SPICE_DATE_TIME_FORMAT);
        ft.setTimeZone(TimeZone.getTimeZone("GMT"));
        return ft.parse(dateStr.substring(0, 14));
    }

    /**
     * Every non-digit is stripped first, so text with separators such as "yyyy-MM-dd HH:mm:ss"
     * collapses to the 14 digits getDateFromStr expects. Fewer than 14 digits gives an empty
     * string.
     */
    public static String formatDate(String dateStr) throws ParseException {       
        String unformattedStr = dateStr.replaceAll("[^0-9]", "");
        Date d = getDateFromStr(unformattedStr);
        if (d == null) {
            return "";
        }
        return formatDate(d);
    }

    /**
     * Inverse of formatDate(Date). The text must include the zone name that DATE_FORMAT prints.
     */
    public static Date unformatDate(String formattedDateStr) throws ParseException {
        SimpleDateFormat ft = new SimpleDateFormat (DATE_FORMAT);
        return ft.parse(formattedDateStr);
    }

    /**
     * The zone is forced to UTC, so the result does not depend on the JVM's default time zone.
     */
    public static String getISOTimeString(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_FORMAT);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(utc);
        return sdf.format(d);
    }

    public static boolean isValidOrderId(String orderId) {
        return ORDER_ID_PATTERN.matcher(orderId).matches();
    }

    /**
     * A file URI must name an existing directory, which is opened with the desktop's file handler.
     * A file URI that names a regular file throws IOException. Any other scheme goes to the
     * default browser.
     */
    public static void browse(URI loc) throws IOException {
        Desktop d = Desktop.getDesktop();
        if(loc.getScheme().equals("file")) {
            File tmpFile = new File(loc);
            if (tmpFile.exists() && tmpFile.isDirectory()) {
                d.open(tmpFile);
            }
            else {
                throw new IOException("Directory " + tmpFile.getPath() + " does not exist.");
            }
        }
        else {
            d.browse(loc);
        }
    }
    
    public static void browse(String loc) throws IOException, URISyntaxException {
        browse(new URI(loc));
    }

    /**
     * Splits os.version on dots and compares only the first two parts as integers.
     */
    public static boolean useOsaScript() {
        String ver = System.getProperty("os.version").toLowerCase(Locale.US);
        String[] verArray = ver.split("\\.");
        int majorVer = Integer.parseInt(verArray[0]);
        int minorVer = Integer.parseInt(verArray[1]);

        // True for OS X 10.9 and every later release
        return (majorVer > 10 || (majorVer == 10 && minorVer >= 9));
    }

    /**
     * On Mac the chosen zip is extracted into adDirectory. On Windows Launch.vbs is copied there.
     * Any other OS does nothing.
     */
    public static void copyLaunchScript(File scriptsDir, File adDirectory) throws IOException, InterruptedException {
        if (OS.isFamilyMac()) {
            File launchApp;
            if (useOsaScript()) {
                launchApp = new File(scriptsDir, "Launch.scpt.zip");
            }
            else {
                launchApp = new File(scriptsDir, "Launch.app.zip");
            }

            // ditto -xk extracts the zip archive. The call blocks until ditto exits, and its
            // output is thrown away because no StringBuilder is passed.
            executeAndWait(new String[]{"ditto", "-xk", launchApp.getAbsolutePath(), adDirectory.getAbsolutePath()});

        }
        else if (OS.isFamilyWindows()) {
            File launchApp = new File(scriptsDir.getPath(), "Launch.vbs");
            FileUtils.copyFileToDirectory(launchApp, adDirectory);
        }
    }

    public static void addDefaultIdentity() throws URISyntaxException {
        addIdentity(new File(PRIVATE_KEY_PATH).toURI());
    }

    /**
     * Only SSH_DIR is checked here, not the parent directories of the files passed in. A 2048-bit
     * RSA pair is generated and written to both files.
     */
    public static void sshKeyGen(File privateKeyFile, File publicKeyFile, String comment) throws JSchException, FileNotFoundException, IOException {
        JSch jsch = new JSch();

        File sshDirFile = new File(SSH_DIR);
        if (!SCSFileUtil.dirExists(sshDirFile, true)) {
            throw new IOException(SSH_DIR + " does not exist and could not be created.");
        }

        KeyPair keyPair = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
        keyPair.writePrivateKey(privateKeyFile.getAbsolutePath());
        keyPair.writePublicKey(publicKeyFile.getAbsolutePath(), comment);
    }

    public static void sshKeyGen(String identityName, String comment) throws JSchException, FileNotFoundException, IOException {
        // Both files go in SSH_DIR, named identityName and identityName.pub.
        SCSUtil.sshKeyGen(new File(SSH_DIR, identityName), new File(SSH_DIR, identityName + ".pub"), comment);
    }

    public static void sshKeyGen() throws JSchException, FileNotFoundException, IOException {
        SCSUtil.sshKeyGen(new File(SCSUtil.PRIVATE_KEY_PATH), new File(SCSUtil.PUBLIC_KEY_PATH), SCSUtil.DEFAULT_COMMENT);
    }

    public static boolean keyPairExists() {
        File privateKeyFile = new File(PRIVATE_KEY_PATH);
        File publicKeyFile = new File(PUBLIC_KEY_PATH);

        return (privateKeyFile.exists() && publicKeyFile.exists()); 
    }

    /**
     * Replaces JGit's global SSH session factory, so every later JGit SSH connection in the JVM
     * loads this identity. configure runs per connection, and a JSchException there is logged
     * rather than thrown.
     */
    public static void addIdentity(final URI identityFilePath) {
        SshSessionFactory.setInstance(new JschConfigSessionFactory() {
            @Override
            protected void configure(OpenSshConfig.Host hc, Session session) {
                try {
                    JSch jsch = getJSch(hc, FS.DETECTED);
                    jsch.addIdentity(identityFilePath.getPath());
                } catch (JSchException ex) {
                    Logger.getLogger(SCSGitWrapper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Authenticates with the default private key and checks the host against known_hosts in
     * SSH_DIR, with a 500 ms connect timeout. Any JSchException, such as an auth failure, unknown
     * host or timeout, is logged and gives false.
     */
    public static boolean testSSHConnection(String user, String host, int port) {

        try {
            JSch jsch = new JSch();
            jsch.addIdentity(SCSUtil.PRIVATE_KEY_PATH);
            jsch.setKnownHosts(SSH_DIR + File.separator + "known_hosts");
            Session session = jsch.getSession(user, host, port);
            session.connect(500);

            if (!session.isConnected()) {
                return false;
            }

            session.disconnect();
            return true;
        } catch (JSchException ex) {
            Logger.getLogger(SCSUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;

    }

    /**
     * The stream is read to its end even when sb is null, so it is fully drained. With sb, bytes
     * are collected and decoded as UTF-8 only once at the end, so multi-byte characters split
     * across reads stay intact.
     */
    public static void readAwayInputStream(InputStream is, StringBuilder sb) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        int i;
        byte[] b = new byte[4096];
        do
        {
            i = is.read(b);
            if (sb != null) {
                if (i > -1)
                    byteStream.write(b, 0, i);
            }
        } while (i != -1);
        if (sb != null)
            sb.append(byteStream.toString("UTF-8"));
    }
    
    /**
     * Runs an external process and waits for it to finish.
     *
     * @param cmd Command to execute.
     *
     * @param sb StringBuilder object to get output from running process.
     *        Can be null.
     *
     * @return The finished process.
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public static Process executeAndWait(String[] cmd, StringBuilder sb) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(cmd);
        // Merging stderr into stdout leaves one stream to drain, so neither pipe can fill up and
        // stall the child.
        builder.redirectErrorStream(true);

        Process process = builder.start();

        // Output must be read before waitFor. Otherwise a child that writes more than the pipe
        // buffer holds would block forever.
        readAwayInputStream(process.getInputStream(), sb);

        process.waitFor();
        return process;
    }

    public static Process executeAndWait(String[] cmd) throws IOException, InterruptedException {
        return executeAndWait(cmd, null); 
    }

    /**
     * Uses Java serialization, so o and everything it references must be Serializable, or
     * writeObject throws.
     */
    public static byte[] objectToBytes(Object o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        return baos.toByteArray();
    }

    /**
     * Reverses objectToBytes. The caller casts the result, and a class missing from the classpath
     * raises ClassNotFoundException.
     */
    public static Object bytesToObject(byte[] raw) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(raw);
        ObjectInputStream ois = new ObjectInputStream(bais);
        return ois.readObject();
    }
}
