/* Stand-in for the native library proj4-jni that GTI_Proj4_Coordinate_System loads: JNI glue
 * that hands each conversion on to PROJ (libproj). Built by the Maven build into
 * target/libproj4-jni.so. */
#include <jni.h>
#include <proj.h>

/* Converts (x, y) from the CRS given by the proj4 string from to the one given by to and returns
 * {x, y}. Longitude/latitude are in degrees, longitude first; the callers pass order 1 for both
 * orders and z = -1 (no height); projname is not used. */
static jdoubleArray transform(JNIEnv *env, jstring from, jstring to, jdouble x, jdouble y)
{
    const char *src = (*env)->GetStringUTFChars(env, from, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, to, NULL);
    PJ_CONTEXT *ctx = proj_context_create();
    PJ *crs = proj_create_crs_to_crs(ctx, src, dst, NULL);
    PJ *p = crs ? proj_normalize_for_visualization(ctx, crs) : NULL;
    jdoubleArray result = NULL;
    if (p) {
        PJ_COORD c = proj_trans(p, PJ_FWD, proj_coord(x, y, 0, 0));
        result = (*env)->NewDoubleArray(env, 2);
        (*env)->SetDoubleArrayRegion(env, result, 0, 2, c.v);
        proj_destroy(p);
    } else {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                         proj_context_errno_string(ctx, proj_context_errno(ctx)));
    }
    proj_destroy(crs);
    proj_context_destroy(ctx);
    (*env)->ReleaseStringUTFChars(env, from, src);
    (*env)->ReleaseStringUTFChars(env, to, dst);
    return result;
}

JNIEXPORT jdoubleArray JNICALL Java_gti_software_gtviewer_GTI_1Proj4_1Coordinate_1System_pjTransformLatLon(
    JNIEnv *env, jclass cls, jstring fromParams, jstring toParams, jint latLonOrder, jint xyOrder,
    jdouble startx, jdouble starty, jdouble startz, jstring projname)
{
    return transform(env, fromParams, toParams, startx, starty);
}

JNIEXPORT jdoubleArray JNICALL Java_gti_software_gtviewer_GTI_1Proj4_1Coordinate_1System_pjTransformSys(
    JNIEnv *env, jclass cls, jstring fromParams, jstring toParams, jint latLonOrder, jint xyOrder,
    jdouble startx, jdouble starty, jdouble startz, jstring projname)
{
    return transform(env, fromParams, toParams, startx, starty);
}
