/*
 * Runs either as a one-shot worker process or as a tray-controlled secure WebSocket daemon. A
 * leading worker flag hands the remaining arguments to the matching worker and returns. Otherwise
 * an optional numeric first argument sets the port, a file lock in the temp directory blocks a
 * second daemon, and the tray and server are started on the AWT event thread. Start and stop run
 * on background threads that share wssServer and isRunning under the Main.class monitor, then post
 * tray updates back to the event thread.
 */
package nic.dsc;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import nic.dsc.engine.DscEngine;
import nic.dsc.server.DscWebSocketServer;
import nic.dsc.worker.BulkSignWorker;
import nic.dsc.worker.RegisterWorker;
import nic.dsc.worker.SessionAuthWorker;
import nic.dsc.worker.SingleSignWorker;
import nic.dsc.worker.SslContextHelper;

import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

public class Main {

    /**
     * Default port; main replaces it when the first argument parses as an integer, so "44000"
     * gives 44000 while "abc" leaves 43811.
     */
    private static int securePort = 43811;
    private static DscWebSocketServer wssServer;
    /**
     * Volatile so updateMenuState on the event thread sees values that the init and stop threads
     * write under the Main.class monitor.
     */
    private static volatile boolean isRunning = false;

    /**
     * Kept so updateMenuState can toggle them; they stay null when the tray is unsupported or its
     * setup throws.
     */
    private static MenuItem startItem;
    private static MenuItem stopItem;
    private static TrayIcon trayIcon;
    /**
     * Held for the life of the process; releasing it lets a later launch start.
     */
    private static FileLock instanceLock;

    public static void main(String[] args) {
        
        // Worker modes: run the requested worker with the remaining arguments and return.
        if (args.length > 0) {
            if ("--worker-single".equals(args[0])) {
                // Drops the flag, so ["--worker-single","a","b"] becomes ["a","b"]; with only the
                // flag the copy is empty.
                String[] workerArgs = new String[args.length - 1];
                System.arraycopy(args, 1, workerArgs, 0, workerArgs.length);
                SingleSignWorker.main(workerArgs);
                System.out.println("--worker-single");


       
                return;
            }
             if ("--worker-bulk".equals(args[0])) {
                String[] workerArgs = new String[args.length - 1];
                System.arraycopy(args, 1, workerArgs, 0, workerArgs.length);
                BulkSignWorker.main(workerArgs);
                System.out.println("----worker-bulk");
                        return;
                    }
            
            if ("--worker-register".equals(args[0])) {
                  String[] workerArgs = new String[args.length - 1];
                System.arraycopy(args, 1, workerArgs, 0, workerArgs.length);
          
                RegisterWorker.main(workerArgs);
                System.out.println("---worker-register");
                        return;
                    }
            
            
            if ("--worker-session".equals(args[0])) {
                String[] workerArgs = new String[args.length - 1];
                System.arraycopy(args, 1, workerArgs, 0, workerArgs.length);
                SessionAuthWorker.main(workerArgs);
                System.out.println("--worker-session");
                return;
            }

            // Reached only when the first argument matched no worker flag.
            try {
                securePort = Integer.parseInt(args[0]);
            } catch (NumberFormatException ignored) {
            }
        }


        // A second launch whose lock attempt fails exits here with status 0 before building the
        // tray or binding the port.
        if (!acquireSingleInstanceLock()) {
            System.err.println("Another instance of NIC DSC Signer is already running.");
            System.exit(0);
        }

        // Set before the event thread runs initSystemTray, since SystemTray reports itself
        // unsupported in headless mode.
        System.setProperty("java.awt.headless", "false");

        // Covers exits other than the Exit menu item; both calls tolerate repeats, because
        // stopServerQuietly checks for null and releaseLock checks validity.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopServerQuietly();
            releaseLock();
        }));

        // The tray is built first so the startup message from startServer has an icon to appear
        // on.
        EventQueue.invokeLater(() -> {
            initSystemTray();
            startServer();
        });
    }

    /**
     * Returns at once; SSL and engine setup run on their own thread so a menu click on the event
     * thread does not block.
     */
    public static synchronized void startServer() {
        if (isRunning) return;

        new Thread(() -> {
            try {
                SSLContext sslContext = SslContextHelper.createSSLContext();
                DscEngine engine = new DscEngine();

                // Uses the same monitor as the static synchronized methods, so stopServerQuietly
                // never sees a half-built server. A Start clicked again while the first init
                // thread ran finds that server here and leaves it in place.
                synchronized (Main.class) {
                    if (isRunning) return;
                    wssServer = new DscWebSocketServer(securePort, engine);
                    wssServer.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
                    // Address reuse lets a restart bind the port again right after a stop while
                    // the old socket is still closing.
                    wssServer.setReuseAddr(true); 
                    wssServer.start();
                    // Set only after start() returns without throwing.
                    isRunning = true;
                }
                
                // AWT menu and tray updates are posted to the event thread rather than made from
                // this worker thread.
                EventQueue.invokeLater(() -> {
                    updateMenuState();
                    if (trayIcon != null) {
                        trayIcon.displayMessage("NIC DSC Signer", 
                            "Daemon active and listening on port " + securePort, 
                            TrayIcon.MessageType.INFO);
                    }
                });
                System.out.println("Secure DSC Daemon running on wss://127.0.0.1:" + securePort);

            } catch (Exception ex) {
                // Any failure in SSL setup, engine creation or server start ends here and resets
                // state, so Start is enabled again.
                synchronized (Main.class) {
                    wssServer = null;
                    isRunning = false;
                }
                EventQueue.invokeLater(() -> {
                    updateMenuState();
                    if (trayIcon != null) {
                        trayIcon.displayMessage("Startup Failure", 
                            "Could not start on port " + securePort + ": " + ex.getMessage(), 
                            TrayIcon.MessageType.ERROR);
                    }
                });
                System.err.println("Fatal: Could not initialize secure WSS server: " + ex.getMessage());
                ex.printStackTrace();
            }
        }, "WssServer-Init-Thread").start();
    }

    public static synchronized void stopServer() {
        if (!isRunning || wssServer == null) return;
        
        // Stopping runs off the caller's thread because stop waits up to one second for
        // connections to close.
        new Thread(() -> {
            stopServerQuietly();
            EventQueue.invokeLater(() -> {
                updateMenuState();
                if (trayIcon != null) {
                    trayIcon.displayMessage("NIC DSC Signer", 
                        "Service has been stopped.", 
                        TrayIcon.MessageType.WARNING);
                }
            });
            System.out.println("Secure DSC Daemon stopped.");
        }, "WssServer-Stop-Thread").start();
    }

    /**
     * Shared by Stop, Exit and the shutdown hook; the monitor makes it wait for any server
     * construction in progress. isRunning is cleared even when stop throws, so the menu returns to
     * the stopped state.
     */
    private static synchronized void stopServerQuietly() {
        try {
            if (wssServer != null) {
               
                wssServer.stop(1000); 
                wssServer = null;
            }
        } catch (Exception ignored) {
        }
        isRunning = false;
    }

    /**
     * If anything after the support check throws, the error is printed and trayIcon stays null, so
     * menu updates and tray messages do nothing while the server can still run.
     */
    private static void initSystemTray() {
        if (!SystemTray.isSupported()) {
            System.err.println("SystemTray is not supported on this environment.");
            return;
        }

        try {
            final SystemTray tray = SystemTray.getSystemTray();
            Image iconImage = loadTrayImage();

            PopupMenu popup = new PopupMenu();
            MenuItem titleItem = new MenuItem("NIC DSC Signer v1.0.0");
            titleItem.setEnabled(false);

            startItem = new MenuItem("Start Service");
            stopItem = new MenuItem("Stop Service");
            MenuItem exitItem = new MenuItem("Exit");

            startItem.addActionListener(e -> startServer());
            stopItem.addActionListener(e -> stopServer());
            // Exit stops the server synchronously on the event thread and frees the lock before
            // exiting, so the shutdown hook then finds both already done.
            exitItem.addActionListener(e -> {
                stopServerQuietly();
                if (trayIcon != null) tray.remove(trayIcon);
                releaseLock();
                System.exit(0);
            });

            popup.add(titleItem);
            popup.addSeparator();
            popup.add(startItem);
            popup.add(stopItem);
            popup.addSeparator();
            popup.add(exitItem);

            trayIcon = new TrayIcon(iconImage, "NIC DSC Secure Signer", popup);
            trayIcon.setImageAutoSize(true);
            tray.add(trayIcon);

            // Sets the initial stopped state, since the startServer call queued after this has not
            // run yet.
            updateMenuState();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start is enabled only while stopped and Stop only while running; the tooltip reads, for
     * example, "NIC DSC Signer: Running (Port 43811)".
     */
    private static void updateMenuState() {
        if (startItem == null || stopItem == null || trayIcon == null) return;
        startItem.setEnabled(!isRunning);
        stopItem.setEnabled(isRunning);
        trayIcon.setToolTip("NIC DSC Signer: " + (isRunning ? "Running (Port " + securePort + ")" : "Stopped"));
    }

    /**
     * Loads /app.png from the classpath; when the resource is absent or reading throws, a drawn
     * 16x16 icon is returned instead.
     */
    private static Image loadTrayImage() {
        try {
            try (InputStream in = Main.class.getResourceAsStream("/app.png")) {
                if (in != null) {
                    return ImageIO.read(in);
                }
            }
        } catch (Exception ignored) {
        }

        BufferedImage fallback = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = fallback.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(10, 37, 64));
        g.fillRoundRect(0, 0, 16, 16, 4, 4);
        g.setColor(new Color(243, 156, 18));
        // The outline uses 15x15 so its right and bottom strokes stay inside the 16-pixel image.
        g.drawRoundRect(0, 0, 15, 15, 4, 4);
        g.setColor(Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 9));
        g.drawString("D", 4, 12);
        g.dispose();
        return fallback;
    }

    /**
     * The channel stays open through instanceLock, and the lock lasts until releaseLock or process
     * exit. Any exception counts as a failed lock and stops startup.
     */
    private static boolean acquireSingleInstanceLock() {
        try {
            File lockFile = new File(System.getProperty("java.io.tmpdir"), "nic_dsc_signer.lock");
            RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            FileChannel channel = raf.getChannel();
            // tryLock returns null at once, without waiting, when another process already holds
            // the lock.
            instanceLock = channel.tryLock();
            return instanceLock != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static void releaseLock() {
        try {
            if (instanceLock != null && instanceLock.isValid()) {
                instanceLock.release();
                // Closing the lock's channel frees the file opened in acquireSingleInstanceLock;
                // the isValid check makes a second call harmless.
                instanceLock.channel().close();
            }
        } catch (Exception ignored) {
        }
    }
}
