/*
 * Stand-in for the UPnP library's ModelUtil, which no registry here serves: only the member this project reads.
 */
package org.fourthline.cling.model;

public class ModelUtil {
    /** True only when running on an Android VM. */
    public static final boolean ANDROID_RUNTIME = String.valueOf(System.getProperty("java.vm.name")).contains("Dalvik");
}
