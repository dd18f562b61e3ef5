/*
 * Runs a Spring Boot web server that calls methods on OModule subclasses named in the request path
 * and streams their output back as server-sent events. main reads positional arguments into static
 * fields, starts a process monitor and then starts Spring, after which the listening port is
 * written to the port file. Each call loads the class by name, reuses or creates one instance per
 * class, finds a method taking (Map, Response) and invokes it off the web threads. The module
 * replies through a Response that feeds a sink, and that sink's Flux is the HTTP reply, errors
 * included.
 */
package net.alrato.JavaWorker;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import net.alrato.OmnisCalls.OModule;
import net.alrato.OmnisCalls.Response;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

@SpringBootApplication
@RestController
public class JavaWorkerApplication {

    /**
     * Exact parameter types a module method must declare to be found: the map of parsed request
     * parameters and the Response it replies through.
     */
    private static final Class<?>[] METHOD_ARG_SIGNATURE = new Class<?>[]{Map.class, Response.class};
    /**
     * Maps a class name to its class, and holds only classes that already passed the OModule
     * check.
     */
    private Map<String, Class<?>> mClassesMap = new HashMap<>();
    /**
     * Maps a class name to a single instance; every request to the same module reuses it, so the
     * module's fields persist between calls.
     */
    private Map<String, Object> mObjectsInstancesMap = new HashMap<>();

    /**
     * These are static because main fills them from the command line before Spring constructs this
     * controller; smDebug turns on the console logging used throughout.
     */
    private static boolean smDebug = false;
    private static String smListeningPortFilepath;
    private static String smStacktraceFilepath;
    private static Integer smOmnisPID;

    /**
     * Gson turns plain JSON numbers into Double here, so {"n":1} yields n=1.0. Malformed JSON
     * throws JsonSyntaxException, which the handler answers with 400.
     */
    private Map<String, Object> parseBody(String pRequestBody) {
        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
        return new Gson().fromJson(pRequestBody, mapType);
    }

    private static void log(String pString) {
        System.out.println(pString);
    }

    /**
     * Checks the cache first. A class that fails the OModule check is never cached, so each later
     * request repeats Class.forName and fails again.
     */
    private Class<?> loadClass(String pClassName) throws ClassNotFoundException, ClassNotDerivedFromOModule {

        if(mClassesMap.containsKey(pClassName)) {
            if(smDebug) log(String.format("Loading definition for class: %s from cache of class definitions", pClassName));
            return mClassesMap.get(pClassName);
        }
        // An unknown name throws ClassNotFoundException, which the handler reports as 404 "Module
        // not found".
        Class<?> dynamicClass = Class.forName(pClassName);
        if (!OModule.class.isAssignableFrom(dynamicClass)) {
            if(smDebug) log(String.format("Class: %s is not derived from OModule", pClassName));
            throw new ClassNotDerivedFromOModule(String.format("Class: %s is not derived from OModule", pClassName));
        }
        mClassesMap.put(pClassName, dynamicClass);
        if(smDebug) log(String.format("Added class: %s to cache of class defintions", pClassName));
        return dynamicClass;
    }

    /**
     * Returns null when no instance is cached, which tells the caller to create one.
     */
    private Object retrieveObjectInstanceFromCache(String pClassName) {
        if(mObjectsInstancesMap.containsKey(pClassName)) {
            if(smDebug) log(String.format("Retrieving existing object instance from cache, for class: %s", pClassName));
            return mObjectsInstancesMap.get(pClassName);
        }
        return null;
    }

    private void storeObjectInstanceInCache(String pClassName, Object pObjectInstance) {
        if(smDebug) log(String.format("Storing object instance in cache, for class: %s", pClassName));
        mObjectsInstancesMap.put(pClassName, pObjectInstance);
    }

    /**
     * Needs a no-argument constructor; without one, getDeclaredConstructor throws
     * NoSuchMethodException, which the handler reports as 404 "Method not found".
     */
    private Object createObjectInstance(String pClassName)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException, ClassNotDerivedFromOModule, IllegalAccessException, InvocationTargetException {

        // Load the class
        Class<?> dynamicClass = loadClass(pClassName);

        // Initialize object
        Object instance = dynamicClass.getDeclaredConstructor().newInstance();
        if(smDebug) log(String.format("Created a new object instance for class: %s", dynamicClass.getName()));

        return instance;
    }

    private Method getMethod(String pClassName, String pMethodName)
            throws ClassNotFoundException, ClassNotDerivedFromOModule, NoSuchMethodException {

        Class<?> dynamicClass = loadClass(pClassName);
        // getDeclaredMethod sees only methods declared on this class itself, not inherited ones,
        // and needs the exact (Map, Response) parameter types, so a matching method that exists
        // only on a superclass is not found.
        Method method = dynamicClass.getDeclaredMethod(pMethodName, METHOD_ARG_SIGNATURE);
        if(smDebug)
            log(String.format("Obtained definition of method: %s from definition of class: %s", method.getName(), dynamicClass.getName()));

        return method;
    }

    /**
     * Opens the configured file for overwriting, not appending, so it holds the trace of the
     * latest failure. If the file cannot be opened, the trace goes to stderr.
     */
    private static void writeStackTraceToFile(Exception pEx) {
        try {
            FileOutputStream fos = new FileOutputStream(new File(smStacktraceFilepath));
            PrintStream ps = new PrintStream(fos);
            pEx.printStackTrace(ps);
        } catch (FileNotFoundException efile) {
            // Fallback to stderr if file cannot be opened
            pEx.printStackTrace();
        }
    }

    private static void startPidMonitor() throws BadOmnisPID {
        // A zero PID is rejected here, and main treats that as fatal and exits with status 1.
        if(smOmnisPID == 0) throw new BadOmnisPID("Omnis PID is zero.");
        // Constructing PIDMonitor on its own thread lets main go on to start Spring right away.
        Thread pidMonitorThread = new Thread(() -> { new PIDMonitor(smOmnisPID); });
        pidMonitorThread.setDaemon(true); // Make it a daemon thread to not block JVM shutdown
        pidMonitorThread.start();
    }

    /**
     * Reads arguments by position: index 0 is the port file path, 1 the process ID to monitor, 2
     * the stack trace file path and 3 the literal DEBUG to enable logging. A non-numeric process
     * ID makes parseInt throw NumberFormatException.
     */
    private static void parseArgs(String[] pArgs) {
        for(int i = 0; i < pArgs.length - 1; i++) {
            switch (i) {
                case 0:
                    smListeningPortFilepath = pArgs[i];
                    break;
                case 1:
                    smOmnisPID = Integer.parseInt(pArgs[i]);
                    break;
                case 2:
                    smStacktraceFilepath = pArgs[i];
                    break;
                case 3:
                    if("DEBUG".equals(pArgs[i])) {
                        smDebug = true;
                        log("WARNING: JAVA WORKER DEBUGGING ENABLED");
                    }
                    break;
            }
        }
    }

    /**
     * Writes JSON such as {"port": 8080} to the port file, replacing its contents. An I/O failure
     * records the stack trace and exits with status 1.
     */
    public static void writePortToFile(Integer pPort) {
        try {
            String jsonPort = String.format("{\"port\": %d}", pPort);
            Files.write(Paths.get(smListeningPortFilepath), jsonPort.getBytes());
        } catch (IOException e) {
            writeStackTraceToFile(e);
            System.exit(1);
        }
    }

    @PostMapping(value = "/call/{module}/{methodname}", produces = "text/event-stream")
    public Flux<ServerSentEvent<String>> callDynamicModule(
            @PathVariable String module, @PathVariable String methodname, @RequestBody String requestBody) {

        // A unicast sink buffers events until the single HTTP subscriber attaches, so output sent
        // before the Flux is subscribed is kept.
        Sinks.Many<ServerSentEvent<String>> sink = Sinks.many().unicast().onBackpressureBuffer();
        Response response = new Response(sink, smDebug);

        // Run the rest of the method on the bounded elastic scheduler to not block the web server's threads
        Mono.fromRunnable(() -> {

            // === DYNAMIC CALL ===
            if(smDebug) {
                log("");
                log("=== INCOMING REQUEST ===");
            }

            // Every failure is reported through the same response with a status code: 400 for bad
            // JSON, a non-OModule class or failed instantiation, 404 for an unknown class or
            // method, and 500 otherwise.
            try {

                // Parse request body
                Map<String, Object> params = parseBody(requestBody);

                if(smDebug) {
                    log(String.format("Request module: %s", module));
                    log(String.format("Request method: %s", methodname));
                    log(String.format("Request body: %s", requestBody));
                    log(String.format("Parsed request body: %s", params));
                }

                // Get an existing object instance from cache or create a new one, and store it
                Object instance = retrieveObjectInstanceFromCache(module);
                // The first call for a module creates and caches its instance, and later calls
                // reuse it.
                if(instance == null) {
                    instance = createObjectInstance(module);
                    storeObjectInstanceInCache(module, instance);
                }

                // Look up the method definition
                Method method = getMethod(module, methodname);

                // Invoke method
                if(smDebug) log(String.format("Invoking method: %s from module: %s", method.getName(), module));
                // An exception thrown inside the module method arrives wrapped in
                // InvocationTargetException and falls through to the final catch, giving 500.
                method.invoke(instance, params, response);

                // Close the response after finishing the dynamic call
                if (!response.isClosed()) response.sendResponse(null);

            } catch (JsonSyntaxException e) {
                if(smDebug) log(String.format("Invalid JSON format (request parameters): %s", e.getMessage()));
                response.sendError(String.format("Invalid JSON format (request parameters): %s", e.getMessage()), HttpStatus.BAD_REQUEST.value());
            } catch (ClassNotDerivedFromOModule e) {
                if(smDebug) log(String.format("Class not derived from OModule: %s", e.getMessage()));
                response.sendError(e.getMessage(), HttpStatus.BAD_REQUEST.value());
            } catch (ClassNotFoundException e) {
                if(smDebug) log(String.format("Module not found: %s", e.getMessage()));
                response.sendError("Module not found", HttpStatus.NOT_FOUND.value());
            } catch (InstantiationException e) {
                if(smDebug) log(String.format("Failed instantiating module object: %s", e.getMessage()));
                response.sendError(String.format("Failed instantiating module object: %s", e.getMessage()), HttpStatus.BAD_REQUEST.value());
            } catch (NoSuchMethodException e) {
                if(smDebug) log(String.format("Method not found: %s", e.getMessage()));
                response.sendError("Method not found", HttpStatus.NOT_FOUND.value());
            } catch (Exception e) {
                // Catch-all for anything else (e.g., IllegalAccessException, InvocationTargetException, etc.)
                if(smDebug) log(String.format("Exception during method invocation: %s", e.toString()));
                // Only this catch-all writes the stack trace file; the specific cases above only
                // log, and only in debug mode.
                writeStackTraceToFile(e);
                response.sendError(String.format("Exception: %s", e.toString()), HttpStatus.INTERNAL_SERVER_ERROR.value());
            }

        }).subscribeOn(Schedulers.boundedElastic()).subscribe();

        // Returns before the module call finishes. doFinally closes the response when the stream
        // completes, fails or is cancelled by the client.
        return sink.asFlux().doFinally(signalType -> response.close());
    }

    @GetMapping("/alive")
    public ResponseEntity<String> checkAlive() {
        // Liveness check that answers 200 with the body OK and touches no module state.
        return ResponseEntity.ok("OK");
    }

    /**
     * Order matters here: arguments are parsed first because the monitor reads the PID and the
     * stack trace path, and Spring starts last so the port file path is already set when the ready
     * event writes the port.
     */
    public static void main(String[] args) {

        // Parse arguments
        parseArgs(args);

        // Start PID monitor
        try {
            startPidMonitor();
        } catch (BadOmnisPID e) {
            writeStackTraceToFile(e);
            if(smDebug) log("BadOmnisPID exception has been thrown.");
            System.exit(1);
        }

        // Start Spring
        SpringApplication.run(JavaWorkerApplication.class, args);
    }
}
