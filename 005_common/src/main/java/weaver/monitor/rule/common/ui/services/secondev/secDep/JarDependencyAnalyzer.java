/*
 * Works out which third-party jars in a lib directory a target jar depends on, by reading the
 * target's class files and looking each referenced class up in a class-to-jar index. The static
 * analyzeJar(File, File) parses each top-level class file's constant pool by hand, keeps UTF-8
 * strings that look like class names, and groups them by jar as plain name lists. The instance
 * analyzeJar(String, String) walks the bytecode with ASM, recording external classes and, for
 * method calls, each name plus descriptor, then groups them per jar as JSON objects. Both paths
 * share the static classToJar cache, which initClassesInLib fills once from the jars found under
 * the lib directory. On the instance path, collectInternalClasses must run before the bytecode
 * walk, because isExternalClass checks the internalClasses set it fills.
 */
package weaver.monitor.rule.common.ui.services.secondev.secDep;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;

/**
 * JAR package dependency analyzer
 */
public class JarDependencyAnalyzer {

    /**
     * Written to only when ASM fails to parse one class in analyzeClassMethods; the static path
     * prints stack traces instead.
     */
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    // Class name to jar name mapping cache
    public static final Map<String, String> classToJar = new HashMap<>();

    /**
     * Dotted names of every class in the target jar, nested ones included, filled by
     * collectInternalClasses; entries are never cleared, so a second analyzeJar call on the same
     * instance also treats the first jar's classes as internal.
     */
    private Set<String> internalClasses = new HashSet<>();

    // Framework annotations and common classes that are skipped when recording
    // external method-level dependencies.
    private static final Set<String> SKIP_CLASS_PATHS = new HashSet<>(Arrays.asList(
            "org.springframework.web.bind.annotation.GetMapping",
            "org.springframework.web.bind.annotation.RestController",
            "org.springframework.beans.factory.annotation.Value",
            "org.apache.dubbo.config.annotation.DubboService",
            "org.springframework.cloud.context.config.annotation.RefreshScope",
            "org.springframework.stereotype.Service",
            "org.springframework.web.bind.annotation.RequestMapping",
            "org.springframework.web.bind.annotation.RequestParam",
            "org.springframework.stereotype.Component",
            "org.springframework.beans.factory.annotation.Autowired",
            "org.springframework.web.bind.annotation.RequestBody",
            "org.springframework.web.bind.annotation.PostMapping",
            "org.springframework.http.MediaType",
            "com.baomidou.mybatisplus.annotation.TableName",
            "io.swagger.annotations.Api",
            "io.swagger.annotations.ApiModelProperty",
            "org.springframework.context.annotation.Configuration"
    ));

    /**
     * Determines whether the given class path should be skipped in external method-level dependency recording.
     */
    private static boolean shouldSkipClassPath(String classPath) {
        // Exact match on the fully qualified dotted name, so a subpackage or nested class of a
        // listed name is not skipped; only the JSON-building findClassesInLib consults this.
        return SKIP_CLASS_PATHS.contains(classPath);
    }

    /**
     * Analyze the dependencies of the target jar on the jars in the lib directory
     */
    public static Map<String, List<String>> analyzeJar(File targetJar, File libDir) {
        // Own classes are gathered first because extractReferencedClasses filters references
        // against them, and the lib directory is only scanned when at least one external reference
        // was found.
        try {
            // First, get the list of all classes the target jar itself contains
            Set<String> ownClasses = getOwnClasses(targetJar);
            // Search class by class to find the third-party classes that target jar uses
            Set<String> referencedClasses = extractReferencedClasses(targetJar, ownClasses);
            // An empty reference set yields null rather than an empty map, as does any exception,
            // so callers have to handle null.
            if (referencedClasses.isEmpty()) {
                return null;
            }
            //  Initialize the mapping between classes and jars
            initClassesInLib(libDir);
            // Map to jar packages and output dependent classes
            return findClassesInLib(referencedClasses);
        } catch (Exception e) {
            // Any failure, such as an unreadable target jar, is printed and falls through to the
            // null return.
            e.printStackTrace();
        }
        return null;
    }


    //Map to jar packages and output dependent classes.
    public static Map<String, List<String>> findClassesInLib(Set<String> referencedClasses) {
        // Keys are bare jar file names without their directory; each value lists referenced
        // classes in the set's iteration order.
        Map<String, List<String>> dependencies = new HashMap<>();
        List<String> notFound = new ArrayList<>();

        for (String className : referencedClasses) {
            String jarName = classToJar.get(className);
            if (jarName != null) {
                // The list is created with the first class found for a jar. Example: cache {a.B ->
                // x.jar, a.C -> x.jar} and references {a.B, a.C, d.E} give {x.jar: [a.B, a.C]}
                // plus d.E under the fixed unresolved key.
                dependencies.computeIfAbsent(jarName, k -> new ArrayList<>()).add(className);
            } else {
                notFound.add(className);
            }
        }
        if (!notFound.isEmpty()) {
            // Unresolved classes are added under one fixed key only when there are any, so a fully
            // resolved set produces no such entry.
            dependencies.put("未找到", notFound);
        }
        return dependencies;
    }

    /**
     * Build the class-to-jar cache from the jars found under the lib directory
     *
     * @param libDir
     */
    public static void initClassesInLib(File libDir) {
        // 如果缓存不为空，则不需要重新加载
        if (classToJar.size() > 0) {
            // The cache is static and filled once per JVM, so a later call with a different libDir
            // reuses the first directory's mapping; if the first scan found no classes, the next
            // call scans again.
            return;
        }
        // A missing or non-directory libDir leaves the cache empty without any error, so every
        // lookup afterwards misses.
        if (libDir.isDirectory() && libDir.exists()) {
            List<File> jarFiles = new ArrayList<>();
            findJarFiles(libDir, jarFiles);

            for (File jarFile : jarFiles) {
                // Each jar is closed by try-with-resources; a corrupt jar is printed and skipped
                // while the remaining jars are still indexed.
                try (JarFile jar = new JarFile(jarFile)) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().endsWith(".class")) {
                            // Strips the six-character ".class" suffix and turns path separators
                            // into dots, e.g. "org/x/Y.class" becomes "org.x.Y"; nested classes
                            // keep their "$" part.
                            String className = entry.getName().substring(0, entry.getName().length() - 6).replace("/", ".");
                            // When several jars hold the same class, the first jar indexed wins,
                            // and that order follows listFiles, which gives no ordering guarantee.
                            if (!classToJar.containsKey(className)) {
                                classToJar.put(className, jarFile.getName());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Depth-first walk that appends every matching jar under dir to jarFiles, descending into
     * subdirectories at any depth.
     */
    private static void findJarFiles(File dir, List<File> jarFiles) {
        if (dir.isDirectory()) {
            // listFiles returns null when the directory cannot be read, so that directory is
            // skipped rather than failing the walk.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        findJarFiles(file, jarFiles);
                    } else if (file.getName().toLowerCase().endsWith(".jar")
                            && !file.getName().toLowerCase().startsWith("weaver-")
                            && !file.getName().toLowerCase().startsWith("_secondev-")) {
                        // The name checks ignore case; jars with the two excluded prefixes are
                        // never indexed, so classes found only in them end up unresolved.
                        jarFiles.add(file);
                    }
                }
            }
        }
    }

    /**
     * Retrieve the class list of the current JAR package
     *
     * @param jarFile
     * @return
     * @throws IOException
     */
    private static Set<String> getOwnClasses(File jarFile) throws IOException {
        // Only top-level classes are collected because entries containing "$" are skipped, which
        // matches the references that addClassIfValid keeps.
        Set<String> classes = new HashSet<>();

        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // 内部类直接跳过，没有依赖分析意义
                if (entry.getName().endsWith(".class") && !entry.getName().contains("$")) {
                    // Same conversion as the lib index: "a/b/C.class" becomes "a.b.C".
                    String className = entry.getName().substring(0, entry.getName().length() - 6).replace("/", ".");
                    classes.add(className);
                }
            }
        }
        return classes;
    }

    /**
     * Extract the class names that the jar package references
     *
     * @param jarFile
     * @param ownClasses
     * @return
     * @throws IOException
     */
    private static Set<String> extractReferencedClasses(File jarFile, Set<String> ownClasses) throws IOException {
        Set<String> referencedClasses = new HashSet<>();

        // The whole jar is scanned within one open JarFile, and each class adds its references
        // into the single shared result set.
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // 内部类直接跳过，没有依赖分析意义
                if (entry.getName().endsWith(".class") && !entry.getName().contains("$")) {
                    // Each entry stream is closed after its class is scanned; any read or parse
                    // exception here skips just that class.
                    try (InputStream is = jar.getInputStream(entry)) {
                        scanClassForReferences(is, referencedClasses, ownClasses);
                    } catch (Exception e) {
                        // Skip the class files that cannot be read
                        continue;
                    }
                }
            }
        }
        return referencedClasses;
    }


    /**
     * Scan the class file constant pool and extract the referenced classes
     *
     * @param is                class input stream
     * @param referencedClasses the reference dependency class
     * @param ownClasses        the current JAR package contains the complete list of classes
     * @throws IOException
     */
    private static void scanClassForReferences(InputStream is, Set<String> referencedClasses, Set<String> ownClasses) throws IOException {
        // Closing this wrapper in the finally block also closes the entry stream underneath it.
        DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
        // A parse failure anywhere in the pool loop jumps to the empty catch, so none of that
        // class's constants are processed, while classes already scanned keep their results.
        try {
            // 读取magic number和版本号
            int magic = dis.readInt();
            // 0xCAFEBABE is the class file magic number; other content returns without adding
            // anything.
            if (magic != 0xCAFEBABE) {
                return; // 不是有效的class文件
            }
            //minor version
            dis.readUnsignedShort();
            //major version
            dis.readUnsignedShort();
            // 读取常量池大小
            int constantPoolCount = dis.readUnsignedShort();

            // 存储UTF-8字符串常量
            String[] utf8Constants = new String[constantPoolCount];
            // Pool indices run from 1 to count minus 1, and each entry has a variable length, so
            // every tag's payload has to be read in order even when unused just to reach the next
            // entry.
            for (int i = 1; i < constantPoolCount; i++) {
                int tag = dis.readUnsignedByte();
                switch (tag) {
                    case 1: // CONSTANT_Utf8
                        int length = dis.readUnsignedShort();
                        byte[] bytes = new byte[length];
                        dis.readFully(bytes);
                        // Only UTF-8 constants are kept; class names are found by pattern matching
                        // these strings rather than by resolving CONSTANT_Class indices.
                        utf8Constants[i] = new String(bytes, "UTF-8");
                        break;

                    case 7: // CONSTANT_Class
                        // 类名索引，类名从UTF-8常量中提取
                        dis.readUnsignedShort();
                        break;

                    case 8: // CONSTANT_String
                    case 16: // CONSTANT_MethodType
                    case 19: // CONSTANT_Module
                    case 20: // CONSTANT_Package
                        dis.readUnsignedShort();
                        break;

                    case 3: // CONSTANT_Integer
                    case 4: // CONSTANT_Float
                        dis.readInt();
                        break;

                    case 5: // CONSTANT_Long
                    case 6: // CONSTANT_Double
                        dis.readLong();
                        // Long and Double take two pool slots, so the index advances an extra step
                        // and that second slot stays null in utf8Constants.
                        i++; // 这些类型占两个索引
                        break;

                    case 9: // CONSTANT_Fieldref
                    case 10: // CONSTANT_Methodref
                    case 11: // CONSTANT_InterfaceMethodref
                        dis.readUnsignedShort();
                        dis.readUnsignedShort();
                        break;

                    case 12: // CONSTANT_NameAndType
                    case 17: // CONSTANT_Dynamic
                    case 18: // CONSTANT_InvokeDynamic
                        dis.readUnsignedShort();
                        dis.readUnsignedShort();
                        break;

                    case 15: // CONSTANT_MethodHandle
                        dis.readUnsignedByte();
                        dis.readUnsignedShort();
                        break;

                    default:
                        // 其他类型暂时跳过
                        break;
                }
            }
            //Analysis of constant for utf8
            for (String constant : utf8Constants) {
                // Slots holding non-UTF-8 constants, and the unused slot 0, are null and skipped.
                if (constant != null) {
                    processUtf8String(constant, referencedClasses, ownClasses);
                }
            }
        } catch (Exception e) {
            // 忽略解析错误，继续处理
        } finally {
            try {
                // Errors while closing are ignored so they cannot hide results already added.
                dis.close();
            } catch (Exception e) {
                // 忽略关闭错误
            }
        }
    }

    /**
     * Handle UTF8 String
     */
    private static void processUtf8String(String str, Set<String> referencedClasses, Set<String> ownClasses) {
        // Empty strings cannot hold a class name and are ignored.
        if (str == null || str.isEmpty()) {
            return;
        }

        // 字段类型，如 "Ljava/lang/String;"
        if (str.startsWith("L") && str.endsWith(";")) {
            // 字段类型或方法参数类型
            String className = str.substring(1, str.length() - 1).replace('/', '.');
            // A single type descriptor: "La/b/Foo;" gives a.b.Foo, while "Ljava/lang/String;"
            // yields java.lang.String, which addClassIfValid then drops as a standard library
            // class.
            addClassIfValid(className, referencedClasses, ownClasses);
        }
        // 方法签名，如 "(Ljava/lang/String;)V"
        else if (str.contains("(") && str.contains(")")) {
            // 提取方法签名中的类名
            extractClassesFromDescriptor(str, referencedClasses, ownClasses);
        }
        //Directly referenced class names,such as "java/lang/String"
        else if (str.contains("/") && !str.contains("(") && !str.contains(")")) {
            // 可能是类名引用
            String className = str.replace('/', '.');
            // Handles resource-style strings, e.g. "a/b/C.class" becomes a.b.C.
            if (className.endsWith(".class")) {
                className = className.substring(0, className.length() - 6);
            }
            // Slash-containing strings that are not plain names, such as "[La/b/C;" or text with
            // spaces, are rejected by the name check in addClassIfValid.
            addClassIfValid(className, referencedClasses, ownClasses);
        }
    }

    /**
     * Extract the class name from the method signature.
     */
    private static void extractClassesFromDescriptor(String descriptor, Set<String> referencedClasses, Set<String> ownClasses) {
        // 简单的方法签名解析，提取所有L开头的类型
        int index = 0;
        // Each 'L' through the next ';' is taken as a type, e.g. "(La/b/C;I)V" gives a.b.C;
        // substrings that are not identifiers are dropped by the name check.
        while ((index = descriptor.indexOf('L', index)) != -1) {
            int end = descriptor.indexOf(';', index);
            if (end > index) {
                String className = descriptor.substring(index + 1, end).replace('/', '.');
                addClassIfValid(className, referencedClasses, ownClasses);
                // Scanning resumes after the ';' so the same type is not read twice.
                index = end + 1;
            } else {
                // With no ';' after this 'L', the scan steps past it and keeps looking.
                index++;
            }
        }
    }

    /**
     * Skip the current jar package class, and exclude internal class files.
     */
    private static void addClassIfValid(String className, Set<String> referencedClasses, Set<String> ownClasses) {
        if (className == null || className.isEmpty()) {
            return;
        }

        // 跳过自身类和内部类和类型判断
        if (ownClasses.contains(className) || className.contains("$") || isJavaStandardLibrary(className) || !isValidClassName(className)) {
            // Rejects the target jar's own top-level classes, any nested class name, names under
            // java, javax, sun and com.sun, and names that are not dotted identifiers.
            return;
        }

        // The set keeps one entry per class however often it is referenced.
        referencedClasses.add(className);
    }

    /**
     * 提取包名
     */
    private static String getPackageName(String className) {
        int lastDot = className.lastIndexOf('.');
        // "a.b.C" gives "a.b"; a name with no dot, or whose only dot is at position 0, gets the
        // fixed default-package label.
        return lastDot > 0 ? className.substring(0, lastDot) : "(默认包)";
    }

    /**
     * 提取简单类名
     */
    private static String getSimpleClassName(String className) {
        int lastDot = className.lastIndexOf('.');
        // "a.b.C" gives "C"; a name without an inner dot is returned unchanged.
        return lastDot > 0 ? className.substring(lastDot + 1) : className;
    }

    /**
     * 判断是否是Java标准库类
     */
    private static boolean isJavaStandardLibrary(String className) {
        // Prefix test only, so every javax.* class is excluded here no matter which jar supplies
        // it.
        return className.startsWith("java.") ||
                className.startsWith("javax.") ||
                className.startsWith("sun.") ||
                className.startsWith("com.sun.");
    }

    /**
     * Determine whether the class name is valid
     */
    private static boolean isValidClassName(String className) {
        // The regex accepts dot-separated identifiers built from ASCII letters, digits, "_" and
        // "$", none starting with a digit: "a.b.C" passes, while "a..b", "[La.b.C;" and "a.b-c"
        // fail.
        if (className == null || className.isEmpty()) {
            return false;
        }

        // Simple class name verification
        return className.matches("^[a-zA-Z_$][a-zA-Z0-9_$]*(\\.[a-zA-Z_$][a-zA-Z0-9_$]*)*$");
    }

    /**
     * Order matters: internal classes must be known before the bytecode walk, and the lib index
     * must exist before the lookup at the end.
     */
    public Map<String, JSONObject> analyzeJar(String targetJarPath, String libPath) throws IOException {

        // Maps external class name to its called methods as name plus descriptor; classes that are
        // only referenced, with no calls, map to an empty list.
        Map<String, List<String>> classesMethod = new HashMap<>();
        // 收集内部类列表
        collectInternalClasses(targetJarPath);
        // 分析外部方法调用
        analyzeExternalMethodCalls(targetJarPath, classesMethod);
        //  Initialize the mapping between classes and jars
        File libDir = new File(libPath);
        // Uses the same static cache as the static path, so whichever lib directory loaded it
        // first is the one used.
        initClassesInLib(libDir);
        // 查找依赖jar包
        return findClassesInLib(classesMethod);
    }

    /**
     * 查找类在lib包中的对应的jar包
     *
     * @param classesMethod
     * @return
     */
    public static Map<String, JSONObject> findClassesInLib(Map<String, List<String>> classesMethod) {
        // Keyed by bare jar file name; each value is a JSON object mapping class names from that
        // jar to their method lists.
        Map<String, JSONObject> dependencies = new HashMap<>();
        List<String> notFound = new ArrayList<>();

        for (Map.Entry<String, List<String>> entry : classesMethod.entrySet()) {
            String className = entry.getKey();
            //过滤掉跳过列表中的类
            if (shouldSkipClassPath(className)) {
                continue;
            }
            List<String> methodList = entry.getValue();
            String jarName = classToJar.get(className);
            List<String> methodsList = Lists.newArrayList();
            // A one-entry object is built per class so putAll can merge it into the jar's shared
            // object.
            JSONObject classJson = new JSONObject();
            classJson.put(className, methodList);
            if (jarName != null) {
                // Example: cache {org.x.Util -> util.jar} and {org.x.Util:
                // ["trim(Ljava/lang/String;)Ljava/lang/String;"]} give {"util.jar": {"org.x.Util":
                // [that signature]}}.
                dependencies.computeIfAbsent(jarName, k -> new JSONObject()).putAll(classJson);
            } else {
                // Classes with no jar in the cache do not appear in the returned map; they are
                // gathered only in this local list.
                notFound.add(className);
            }
        }

        return dependencies;
    }

    /**
     * 收集jar包内的所有类名
     */
    private void collectInternalClasses(String targetJarPath) throws IOException {
        // Unlike getOwnClasses, nested classes are included, so references to Outer$Inner count as
        // internal.
        try (JarFile jarFile = new JarFile(targetJarPath)) {
            jarFile.stream()
                    .filter(entry -> entry.getName().endsWith(".class"))
                    .forEach(entry -> {
                        String className = entry.getName()
                                .substring(0, entry.getName().length() - 6)
                                .replace("/", ".");
                        internalClasses.add(className);
                    });
        }
    }

    /**
     * 分析方法调用
     */
    private void analyzeExternalMethodCalls(String targetJarPath, Map<String, List<String>> classesMethod) throws IOException {
        try (JarFile jarFile = new JarFile(targetJarPath)) {
            jarFile.stream()
                    .filter(entry -> entry.getName().endsWith(".class"))
                    .forEach(entry -> {
                        // The JarFile stays open for the whole stream because forEach runs inside
                        // the try; each entry stream is closed on its own, and a failing class is
                        // printed while the rest go on.
                        try (InputStream is = jarFile.getInputStream(entry)) {
                            // ClassReader needs the complete class bytes, so the entry is read
                            // fully first.
                            byte[] classBytes = readAllBytes(is);
                            analyzeClassMethods(classBytes, classesMethod);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                    });
        }
    }

    /**
     * 分析类的方法调用
     */
    private void analyzeClassMethods(byte[] classBytes, Map<String, List<String>> classesMethod) {
        try {
            ClassReader cr = new ClassReader(classBytes);
            // One-element arrays give the anonymous visitors shared mutable sets; they are created
            // per class, so each class's findings are merged only in its own visitEnd.
            final Set<String>[] currentExternalMethods = new Set[]{new HashSet<>()};
            final Set<String>[] allExternalClasses = new Set[]{new HashSet<>()};

            // ASM calls visit first, then annotations, fields and methods, and visitEnd last,
            // which the merge in visitEnd relies on; SKIP_DEBUG leaves out debug attributes such
            // as line numbers and local variable tables.
            cr.accept(new ClassVisitor(Opcodes.ASM7) {
                // ========== 类声明分析 ========== //

                @Override
                public void visit(int version, int access, String name,
                                  String signature, String superName, String[] interfaces) {
                    // 超类依赖
                    if (superName != null) {
                        // superName is null only for java.lang.Object itself; a plain Object
                        // superclass is filtered as a java.* class.
                        String superClass = superName.replace("/", ".");
                        if (isExternalClass(superClass)) {
                            allExternalClasses[0].add(superClass);
                        }
                    }
                    // 接口依赖
                    if (interfaces != null) {
                        for (String iface : interfaces) {
                            String interfaceClass = iface.replace("/", ".");
                            if (isExternalClass(interfaceClass)) {
                                allExternalClasses[0].add(interfaceClass);
                            }
                        }
                    }
                }

                // ========== 注解处理 ========== //

                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // 注解本身依赖
                    checkDescriptorForExternalClasses(descriptor, allExternalClasses[0]);

                    // Looks inside annotation values for class literals, enum types and nested
                    // annotation types.
                    return new AnnotationVisitor(Opcodes.ASM7) {
                        @Override
                        public void visit(String name, Object value) {
                            if (value instanceof Type) {
                                String className = ((Type) value).getClassName();
                                if (isExternalClass(className)) {
                                    allExternalClasses[0].add(className);
                                }
                            }
                        }

                        @Override
                        public void visitEnum(String name, String descriptor, String value) {
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses[0]);
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String name, String descriptor) {
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses[0]);
                            // Returning this routes the nested annotation's values through the
                            // same checks.
                            return this;
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            // Array elements come back through this visitor, so each element gets
                            // the visit and visitEnum checks.
                            return this;
                        }
                    };
                }

                // ========== 字段依赖分析 ========== //

                @Override
                public FieldVisitor visitField(int access, String name, String descriptor,
                                               String signature, Object value) {
                    // 字段类型
                    Type fieldType = Type.getType(descriptor);
                    // Arrays are unwrapped to their element type and primitives are ignored.
                    checkTypeForExternalClasses(fieldType, allExternalClasses[0]);

                    // 泛型签名
                    if (signature != null) {
                        // The signature exposes type arguments the descriptor hides:
                        // "Ljava/util/List<La/b/C;>;" has descriptor java.util.List, which is
                        // filtered, but the signature also yields a.b.C.
                        checkSignatureForExternalClasses(signature, allExternalClasses[0]);
                    }

                    return new FieldVisitor(Opcodes.ASM7) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses[0]);
                            // With no delegate, super returns null, so a field annotation's type
                            // is recorded but its values are not visited.
                            return super.visitAnnotation(descriptor, visible);
                        }
                    };
                }

                // ========== 方法依赖分析 ========== //

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    // 方法签名依赖
                    Type methodType = Type.getMethodType(descriptor);

                    // 返回值和参数类型依赖
                    checkTypeForExternalClasses(methodType.getReturnType(), allExternalClasses[0]);

                    // Every parameter type is checked, with arrays unwrapped and primitives
                    // ignored.
                    for (Type argType : methodType.getArgumentTypes()) {
                        checkTypeForExternalClasses(argType, allExternalClasses[0]);
                    }

                    // 异常类型依赖
                    if (exceptions != null) {
                        for (String exception : exceptions) {
                            String exceptionClass = exception.replace("/", ".");
                            if (isExternalClass(exceptionClass)) {
                                allExternalClasses[0].add(exceptionClass);
                            }
                        }
                    }

                    // 泛型签名
                    if (signature != null) {
                        checkSignatureForExternalClasses(signature, allExternalClasses[0]);
                    }

                    // Instruction-level visitor: only method calls record signatures; other
                    // instructions record just the class.
                    return new MethodVisitor(Opcodes.ASM7) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses[0]);
                            return super.visitAnnotation(descriptor, visible);
                        }

                        @Override
                        public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses[0]);
                            // As with field annotations, only the annotation type is recorded for
                            // a parameter, not its values.
                            return super.visitParameterAnnotation(parameter, descriptor, visible);
                        }

                        // ========== 字节码指令级别的依赖分析 ========== //

                        @Override
                        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                            // Owners can be array descriptors such as "[La/b/C;" for calls like
                            // clone, which isExternalClass rejects because they start with '['.
                            String ownerClass = owner.replace("/", ".");
                            // 精确记录：类名 -> 按照字节码格式的方法列表
                            if (isExternalClass(ownerClass)) {
                                allExternalClasses[0].add(ownerClass);
                                // 按照字节码规范构建方法签名
                                String methodSignature = buildBytecodeSignature(name, descriptor);
                                // Stored as "owner:nameDescriptor", e.g. "a.b.C:run(I)V"; visitEnd
                                // splits on the first ':' to recover both parts.
                                currentExternalMethods[0].add(ownerClass + ":" + methodSignature);
                            }
                        }

                        @Override
                        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                            String ownerClass = owner.replace("/", ".");
                            if (isExternalClass(ownerClass)) {
                                // Field accesses record only the owning class, not the field name.
                                allExternalClasses[0].add(ownerClass);
                            }
                        }

                        @Override
                        public void visitTypeInsn(int opcode, String type) {
                            // Covers NEW, ANEWARRAY, CHECKCAST and INSTANCEOF operands; array
                            // descriptors starting with '[' are dropped by isExternalClass.
                            String typeClass = type.replace("/", ".");
                            if (isExternalClass(typeClass)) {
                                allExternalClasses[0].add(typeClass);
                            }
                        }

                        @Override
                        public void visitLdcInsn(Object value) {
                            // 常量池引用
                            if (value instanceof Type) {
                                // Catches class literals like Foo.class loaded as constants.
                                String typeClass = ((Type) value).getClassName();
                                if (isExternalClass(typeClass)) {
                                    allExternalClasses[0].add(typeClass);
                                }
                            }
                        }

                        @Override
                        public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
                            // Descriptors like "[[La/b/C;" are unwrapped to a.b.C before the
                            // check.
                            checkDescriptorForExternalClasses(descriptor, allExternalClasses[0]);
                        }

                        @Override
                        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                            // ASM passes null as the type for catch-all handlers such as finally
                            // blocks, which have no exception class to record.
                            if (type != null) {
                                String exceptionClass = type.replace("/", ".");
                                if (isExternalClass(exceptionClass)) {
                                    allExternalClasses[0].add(exceptionClass);
                                }
                            }
                        }

                        /**
                         * 构建可读的方法签名：methodName(paramType1;paramType2)
                         */
                        private String buildMethodSignature(String methodName, String descriptor) {
                            // Example: "put" with "(Ljava/lang/String;I)V" gives
                            // "put(java.lang.String;int)"; the return type is left out.
                            Type methodType = Type.getMethodType(descriptor);
                            StringBuilder sb = new StringBuilder();
                            sb.append(methodName).append("(");
                            // 参数类型列表
                            Type[] argTypes = methodType.getArgumentTypes();
                            for (int i = 0; i < argTypes.length; i++) {
                                if (i > 0) sb.append(";");
                                sb.append(argTypes[i].getClassName());
                            }
                            sb.append(")");
                            return sb.toString();
                        }

                        /**
                         * 构建字节码格式的方法签名：methodName + descriptor
                         */
                        private String buildBytecodeSignature(String methodName, String descriptor) {
                            // Example: "get" with "(I)Ljava/lang/Object;" gives
                            // "get(I)Ljava/lang/Object;", keeping overloads distinct.
                            return methodName + descriptor;
                        }
                    };
                }

                @Override
                public void visitEnd() {
                    // 合并方法调用到结果
                    for (String methodCall : currentExternalMethods[0]) {
                        // A limit of 2 splits only on the first ':', and dotted class names have
                        // no ':', so the owner is recovered exactly.
                        String[] parts = methodCall.split(":", 2);
                        if (parts.length == 2) {
                            String className = parts[0];
                            String methodSignature = parts[1];
                            List<String> list = classesMethod.computeIfAbsent(className, k -> new ArrayList<>());
                            // Each signature is kept once per class across the whole jar, in
                            // first-seen order; contains is a linear scan of the list.
                            if (!list.contains(methodSignature)) {
                                list.add(methodSignature);
                            }
                        }
                    }
                    // 添加所有发现的外部类
                    for (String externalClass : allExternalClasses[0]) {
                        // putIfAbsent keeps method lists already gathered and gives classes seen
                        // only as types an empty list.
                        classesMethod.putIfAbsent(externalClass, new ArrayList<>());
                    }
                }
            }, ClassReader.SKIP_DEBUG);

        } catch (Exception e) {
            // Only the message is logged; because merging happens in visitEnd, a class that fails
            // midway adds nothing to classesMethod.
            logger.info("解析类字节码失败: " + e.getMessage());
        }
    }

    /**
     * 检查描述符中的外部类依赖（不添加内部类）
     */
    private void checkDescriptorForExternalClasses(String descriptor, Set<String> externalClasses) {
        try {
            // A descriptor starting with '(' gets the METHOD sort, and its return and parameter
            // types are then checked individually.
            Type type = Type.getType(descriptor);
            if (type.getSort() == Type.OBJECT) {
                String className = type.getClassName();
                if (isExternalClass(className)) {
                    externalClasses.add(className);
                }
            } else if (type.getSort() == Type.ARRAY) {
                // Recurses on the element descriptor so multi-dimensional arrays reduce to their
                // base type.
                checkDescriptorForExternalClasses(type.getElementType().getDescriptor(), externalClasses);
            } else if (type.getSort() == Type.METHOD) {
                Type methodType = Type.getMethodType(descriptor);
                checkTypeForExternalClasses(methodType.getReturnType(), externalClasses);
                for (Type argType : methodType.getArgumentTypes()) {
                    checkTypeForExternalClasses(argType, externalClasses);
                }
            }
        } catch (IllegalArgumentException e) {
            // 忽略无效的描述符
        }
    }

    /**
     * 检查类型中的外部类依赖（不添加内部类）
     */
    private void checkTypeForExternalClasses(Type type, Set<String> externalClasses) {
        // Primitive and void types have no class and are ignored.
        if (type.getSort() == Type.OBJECT) {
            String className = type.getClassName();
            if (isExternalClass(className)) {
                externalClasses.add(className);
            }
        } else if (type.getSort() == Type.ARRAY) {
            checkTypeForExternalClasses(type.getElementType(), externalClasses);
        }
    }

    /**
     * 检查泛型签名中的外部类依赖（不添加内部类）
     */
    private void checkSignatureForExternalClasses(String signature, Set<String> externalClasses) {
        try {
            // SignatureReader reports each class type in type arguments, bounds, supertypes and
            // exceptions through visitClassType; nested class parts come through
            // visitInnerClassType, which is not overridden here.
            SignatureReader sigReader = new SignatureReader(signature);
            sigReader.accept(new SignatureVisitor(Opcodes.ASM7) {
                @Override
                public void visitClassType(String name) {
                    String className = name.replace("/", ".");
                    if (isExternalClass(className)) {
                        externalClasses.add(className);
                    }
                }
            });
        } catch (Exception e) {
            // 忽略签名解析错误
        }
    }


    /**
     * 判断是否为外部类
     */
    private boolean isExternalClass(String className) {
        if (className == null || className.isEmpty()) {
            return false;
        }
        // 跳过数组类型
        if (className.startsWith("[")) {
            // Array descriptors are rejected here; array types are unwrapped before this check
            // elsewhere.
            return false;
        }
        // 只过滤Java基础框架包
        if (className.startsWith("java.") ||
                className.startsWith("javax.")) {
            // Unlike isJavaStandardLibrary, sun.* and com.sun.* count as external here; any name
            // not in internalClasses is external, whether or not a lib jar holds it.
            return false;
        }
        // 不在项目内的类即为外部类
        return !internalClasses.contains(className);
    }

    /**
     * 读取输入流的所有字节
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        // Reads to end of stream in 1 KB chunks without closing the stream, which the caller's
        // try-with-resources closes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }


}
