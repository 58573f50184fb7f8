package net.garbenia.example;

import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;

/**
 * Runs the web application in embedded Tomcat on port 8080. Tomcat finds
 * JadeInitializer through its services entry and ExampleApplication through @HandlesTypes.
 */
public final class Launcher {
    public static void main(final String[] args) throws Exception {
        final var tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(8080);
        tomcat.getConnector();
        // The default web.xml would map JSP, which is not on the class path.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        tomcat.addWebapp("", Files.createTempDirectory("webapp").toString());
        tomcat.start();
        tomcat.getServer().await();
    }

    private Launcher() {
    }
}
