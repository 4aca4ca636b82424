package com.huawei.localcore.common.model;

/**
 * One piece of cross-file context for the model: the signatures of a class or function and the
 * path of its file.
 */
public class Context {
    private final String classSignature;
    private final String fieldSignature;
    private final String constructorSignature;
    private final String methodSignature;
    private final String filePath;

    /**
     * Creates the context from its signatures and file path.
     */
    public Context(String classSignature, String fieldSignature, String constructorSignature,
            String methodSignature, String filePath) {
        this.classSignature = classSignature;
        this.fieldSignature = fieldSignature;
        this.constructorSignature = constructorSignature;
        this.methodSignature = methodSignature;
        this.filePath = filePath;
    }

    /**
     * Returns the class header.
     */
    public String getClassSignature() {
        return classSignature;
    }

    /**
     * Returns the fields, one per line.
     */
    public String getFieldSignature() {
        return fieldSignature;
    }

    /**
     * Returns the constructor headers, one per line.
     */
    public String getConstructorSignature() {
        return constructorSignature;
    }

    /**
     * Returns the method or function headers, one per line.
     */
    public String getMethodSignature() {
        return methodSignature;
    }

    /**
     * Returns the path of the file that declares it.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the total length of the five strings.
     */
    public int getContextLength() {
        return classSignature.length() + fieldSignature.length() + constructorSignature.length()
                + methodSignature.length() + filePath.length();
    }
}
