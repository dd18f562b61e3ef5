/*
 * Waits until Spring reports the application ready, then reads the port the embedded server
 * actually bound and passes it to JavaWorkerApplication.writePortToFile, which writes it to the
 * port file named on the command line.
 */
package net.alrato.JavaWorker;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class PortAllocationListener implements ApplicationListener<ApplicationReadyEvent> {

    private final Environment environment;

    public PortAllocationListener(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // local.server.port is set by the embedded web server once it binds. It is null when no
        // web server is running, and then nothing is written.
        Integer port = environment.getProperty("local.server.port", Integer.class);
        if (port != null) {
            JavaWorkerApplication.writePortToFile(port);
        }
    }
}
