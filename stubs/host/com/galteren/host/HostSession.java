/*
 * Part of stubs/: the host stand-in that plays the phone for the start command (./app). It is not
 * part of the app, and its name keeps surefire from running it as a test: ./app runs it with
 * JUnitCore. It launches the app through Host, then reads commands from standard input, one a line,
 * and prints the screen after each.
 */
package com.galteren.host;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostSession
{
    private static final String HELP = "commands: click ID [ROW] | type ID TEXT | check ID | row N | menu ID | up | back"
            + " | dialog positive|negative|neutral | url URL | alarm | wait SECONDS | network on|off | restart"
            + " | start ActivityClass [key=int ...] | shot FILE.png | quit";

    @Test
    public void session() throws Exception
    {
        boolean terminal = System.console() != null;
        Host host = Host.launch();
        System.out.print(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true)
        {
            System.out.print(terminal ? "> " : "");
            System.out.flush();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit"))
            {
                return;
            }
            if (line.trim().isEmpty())
            {
                continue;
            }
            if (!terminal)
            {
                System.out.println("> " + line.trim());
            }
            try
            {
                if (run(host, line.trim().split("\\s+", 3)))
                {
                    System.out.print(host.screen());
                }
            }
            catch (Throwable e)
            {
                System.out.println("error: " + e);
                for (Throwable c = e.getCause(); c != null; c = c.getCause())
                {
                    System.out.println("  caused by: " + c);
                }
            }
        }
    }

    /** Runs one command; false for one that prints something else than the screen. */
    private static boolean run(Host host, String[] w) throws Exception
    {
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0])
        {
        case "click":
            if (w.length > 2)
            {
                host.click(arg, Integer.parseInt(w[2]));
            }
            else
            {
                host.click(arg);
            }
            break;
        case "type":
            host.type(arg, w.length > 2 ? w[2] : "");
            break;
        case "check":
            host.check(arg);
            break;
        case "row":
            host.row(Integer.parseInt(arg));
            break;
        case "menu":
            host.menu(arg);
            break;
        case "up":
            host.up();
            break;
        case "back":
            host.back();
            break;
        case "dialog":
            host.dialog(arg);
            break;
        case "url":
            host.url(arg);
            break;
        case "alarm":
            host.alarm();
            break;
        case "wait":
            host.pass(Integer.parseInt(arg));
            break;
        case "network":
            host.network("on".equals(arg));
            break;
        case "restart":
            host.restart();
            break;
        case "start":
            Map<String, Integer> extras = new LinkedHashMap<String, Integer>();
            for (String pair : w.length > 2 ? w[2].split("\\s+") : new String[0])
            {
                String[] kv = pair.split("=", 2);
                extras.put(kv[0], Integer.valueOf(kv[1]));
            }
            host.start(arg, extras);
            break;
        case "shot":
            host.shot(arg);
            Activity a = host.current();
            System.out.println("shot: " + arg + (a == null ? "" : " (" + a.getClass().getSimpleName() + ")"));
            return false;
        default:
            System.out.println(HELP);
            return false;
        }
        return true;
    }
}
