package com.dalrerex.spring.process.tools;

import java.io.File;

/**
 * This class will find the path of an executable
 * (found in the PATH environment variable) so that we
 * can run normal apps
 */
public class PathFinder {

    private static final String WINDOWS = "windows";
    private static final String OS = "OS";
    private static final String EXT_EXE = ".exe";
    public static final String PATH = "PATH";

    private static PathFinder instance;

    /**
     * Constructs a new object and initializes the variables
     */
    private PathFinder() {

    }

    /**
     * @return the singleton instance
     */
    public static synchronized PathFinder getInstance() {
        // Lazy creation is guarded by the synchronized method, so only one instance is ever made.
        if (instance == null) {
            instance = new PathFinder();
        }
        return instance;
    }

    /**
     * This will get you a list of all of the paths that the path finder utility
     * is going to look into to find your executables.
     * @return the entries of the PATH environment variable
     */
    public String[] getPath() {
        String pathList = System.getenv(PATH);
        // Split on the platform separator, which is ':' on Unix and ';' on Windows.
        return pathList.split(File.pathSeparator);
    }

    /**
     * Returns the first existing match in PATH order, or null. exists() also accepts directories
     * and files that are not executable.
     */
    public File findBinary(String name) {
        for(String entry : getPath()) {
            File f = new File(entry, name);
            if (f.exists()) {
                return f;
            }
        }

        /*
         * Try Windows binary dance
         */
        String os = System.getenv(OS);
        // Retries once with ".exe" appended. The retry ends the recursion because the new name
        // already ends in ".exe".
        if (os != null && os.toLowerCase().contains(WINDOWS)
                && (!name.toLowerCase().endsWith(EXT_EXE))) {
            return findBinary(name + EXT_EXE);
        }

        return null;
    }
}
