/*
 * Finds the classes in one package that carry a given annotation and implement a given type. It
 * looks on the context class loader, or on this class's own loader when the thread has none. scan
 * resolves the package directory on every classpath root. It walks file directories recursively or
 * filters jar entries, and loads each class into one shared set. The set is filtered only at the
 * end. Load and I/O failures are logged and skipped, so the result may be partial but is never
 * null.
 */
package com.ai.aif.amber.core.scan;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从上下文类加载器的目录和 jar 中扫描包内的类
 */
public class PackageLoader implements IScan {
    private static final Logger LOG = LoggerFactory.getLogger(PackageLoader.class);

    @Override
    public Set<Class<?>> scan(String pack, Class<? extends Annotation> annotation, Class<?> intf) {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        String packName = StringUtils.trim(pack);
        // A null or blank package gives an empty set before any class loader lookup.
        if (StringUtils.isEmpty(packName)) {
            return classes;
        }
        String dir = packName.replace('.', '/');
        ClassLoader loader = getClassLoader();
        try {
            // Each classpath root holding the directory gives its own URL, so a package split
            // between a folder and a jar is gathered from both.
            Enumeration<URL> urls = loader.getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // The path is percent-decoded so that a folder with a space (%20) maps to the
                    // real file.
                    findInDirectory(loader, packName, new File(URLDecoder.decode(url.getFile(), "utf-8")), classes);
                } else if ("jar".equals(url.getProtocol())) {
                    findInJar(loader, dir, ((JarURLConnection) url.openConnection()).getJarFile(), classes);
                }
            }
        } catch (IOException e) {
            // An I/O failure ends the loop over the remaining URLs, but classes already collected
            // are still filtered and returned.
            LOG.error("扫描包失败: " + packName, e);
        }
        Set<Class<?>> result = new HashSet<Class<?>>();
        for (Class<?> clazz : classes) {
            // isAssignableFrom also accepts intf itself and any annotated subtype of it.
            if (clazz.isAnnotationPresent(annotation) && intf.isAssignableFrom(clazz)) {
                result.add(clazz);
            }
        }
        return result;
    }

    private void findInDirectory(ClassLoader loader, String packName, File dir, Set<Class<?>> classes) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, and then nothing is added.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The package name grows by one segment per subdirectory, e.g. pack.sub for
                // dir/sub.
                findInDirectory(loader, packName + "." + file.getName(), file, classes);
            } else if (file.getName().endsWith(".class")) {
                addClass(loader, packName + "." + StringUtils.removeEnd(file.getName(), ".class"), classes);
            }
        }
    }

    private void findInJar(ClassLoader loader, String dir, JarFile jar, Set<Class<?>> classes) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // The added slash keeps a sibling such as com/ab from matching com/a. The entry
            // com/a/B.class becomes com.a.B.
            if (name.startsWith(dir + "/") && name.endsWith(".class")) {
                addClass(loader, StringUtils.removeEnd(name, ".class").replace('/', '.'), classes);
            }
        }
    }

    private void addClass(ClassLoader loader, String className, Set<Class<?>> classes) {
        try {
            // initialize=false loads a class without running its static initializers.
            classes.add(Class.forName(className, false, loader));
        } catch (Throwable e) {
            LOG.warn("加载类失败: {}", className);
        }
    }

    private ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : PackageLoader.class.getClassLoader();
    }
}
