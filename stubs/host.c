/*
 * Stand-in for the native server that hosts this code: the JNI functions of the natives of
 * MLServerContext and NativeSQLData. Each passes its call on to the static method of the same
 * name in welredex.ml.script.NativeHost, which does the work and keeps the state.
 */
#include <jni.h>

#define HOST( name, sig ) \
    jclass host = (*env)->FindClass( env, "welredex/ml/script/NativeHost" ); \
    jmethodID m = (*env)->GetStaticMethodID( env, host, name, sig )

#define CTX( ret, name ) JNIEXPORT ret JNICALL Java_welredex_ml_script_MLServerContext_##name
#define SQL( name ) JNIEXPORT void JNICALL Java_welredex_ml_script_NativeSQLData_##name

CTX( jboolean, replyNotify )( JNIEnv *env, jobject sc, jlong reply_ptr, jint prefix_id,
                              jboolean contains_text, jboolean is_data_last, jbyteArray data,
                              jint size )
{
    HOST( "replyNotify", "(JIZZ[BI)Z" );
    return (*env)->CallStaticBooleanMethod( env, host, m, reply_ptr, prefix_id, contains_text,
                                            is_data_last, data, size );
}

CTX( jboolean, replyLogMsg )( JNIEnv *env, jobject sc, jlong reply_ptr, jint msg_type,
                              jint msg_prefix_id, jstring text, jstring arg1, jstring arg2,
                              jstring arg3 )
{
    HOST( "replyLogMsg", "(JIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z" );
    return (*env)->CallStaticBooleanMethod( env, host, m, reply_ptr, msg_type, msg_prefix_id,
                                            text, arg1, arg2, arg3 );
}

CTX( jbyteArray, native_1findPrimaryServerInfo )( JNIEnv *env, jobject sc, jlong server_data,
                                                  jlong prop_access, jobjectArray names,
                                                  jbooleanArray is_primary, jintArray num_remotes )
{
    HOST( "native_findPrimaryServerInfo", "(JJ[Ljava/lang/Object;[Z[I)[B" );
    return (*env)->CallStaticObjectMethod( env, host, m, server_data, prop_access, names,
                                           is_primary, num_remotes );
}

CTX( jstring, native_1networkBytesToStr )( JNIEnv *env, jclass c, jlong server_data,
                                           jbyteArray network_name )
{
    HOST( "native_networkBytesToStr", "(J[B)Ljava/lang/String;" );
    return (*env)->CallStaticObjectMethod( env, host, m, server_data, network_name );
}

CTX( jbyteArray, native_1strToNetworkBytes )( JNIEnv *env, jclass c, jlong server_data,
                                              jstring network_name )
{
    HOST( "native_strToNetworkBytes", "(JLjava/lang/String;)[B" );
    return (*env)->CallStaticObjectMethod( env, host, m, server_data, network_name );
}

CTX( jobject, timestampFromRP )( JNIEnv *env, jobject sc, jlong date, jlong seconds,
                                 jlong server_data, jint time_zone )
{
    HOST( "timestampFromRP", "(JJJI)Ljava/sql/Timestamp;" );
    return (*env)->CallStaticObjectMethod( env, host, m, date, seconds, server_data, time_zone );
}

CTX( jlong, native_1getRPDate )( JNIEnv *env, jclass c, jint year, jint month, jint day,
                                 jint hour, jint min, jint sec, jint time_zone )
{
    HOST( "native_getRPDate", "(IIIIIII)J" );
    return (*env)->CallStaticLongMethod( env, host, m, year, month, day, hour, min, sec, time_zone );
}

CTX( jlong, native_1getRPSeconds )( JNIEnv *env, jclass c, jint year, jint month, jint day,
                                    jint hour, jint min, jint sec, jint time_zone )
{
    HOST( "native_getRPSeconds", "(IIIIIII)J" );
    return (*env)->CallStaticLongMethod( env, host, m, year, month, day, hour, min, sec, time_zone );
}

CTX( void, native_1shutdown )( JNIEnv *env, jobject sc, jlong server_data )
{
    HOST( "native_shutdown", "(J)V" );
    (*env)->CallStaticVoidMethod( env, host, m, server_data );
}

CTX( jlong, allocNewConn )( JNIEnv *env, jobject sc, jlong db_conn_factory )
{
    HOST( "allocNewConn", "(J)J" );
    return (*env)->CallStaticLongMethod( env, host, m, db_conn_factory );
}

CTX( jlong, getConnHandle )( JNIEnv *env, jobject sc, jlong odbc_conn )
{
    HOST( "getConnHandle", "(J)J" );
    return (*env)->CallStaticLongMethod( env, host, m, odbc_conn );
}

CTX( jlong, getConnFreeFunc )( JNIEnv *env, jobject sc, jlong db_conn_factory )
{
    HOST( "getConnFreeFunc", "(J)J" );
    return (*env)->CallStaticLongMethod( env, host, m, db_conn_factory );
}

CTX( jlong, native_1open_1prop_1cursor )( JNIEnv *env, jobject sc, jlong prop_access,
                                          jstring name, jstring value )
{
    HOST( "native_open_prop_cursor", "(JLjava/lang/String;Ljava/lang/String;)J" );
    return (*env)->CallStaticLongMethod( env, host, m, prop_access, name, value );
}

CTX( jboolean, native_1close_1prop_1cursor )( JNIEnv *env, jobject sc, jlong cursor )
{
    HOST( "native_close_prop_cursor", "(J)Z" );
    return (*env)->CallStaticBooleanMethod( env, host, m, cursor );
}

CTX( jboolean, native_1fetch_1next_1prop )( JNIEnv *env, jobject sc, jlong cursor )
{
    HOST( "native_fetch_next_prop", "(J)Z" );
    return (*env)->CallStaticBooleanMethod( env, host, m, cursor );
}

CTX( jstring, native_1get_1cur_1name )( JNIEnv *env, jobject sc, jlong cursor )
{
    HOST( "native_get_cur_name", "(J)Ljava/lang/String;" );
    return (*env)->CallStaticObjectMethod( env, host, m, cursor );
}

CTX( jstring, native_1get_1cur_1value )( JNIEnv *env, jobject sc, jlong cursor )
{
    HOST( "native_get_cur_value", "(J)Ljava/lang/String;" );
    return (*env)->CallStaticObjectMethod( env, host, m, cursor );
}

CTX( jlong, native_1open_1set_1cursor )( JNIEnv *env, jobject sc, jlong prop_access, jstring name )
{
    HOST( "native_open_set_cursor", "(JLjava/lang/String;)J" );
    return (*env)->CallStaticLongMethod( env, host, m, prop_access, name );
}

CTX( jboolean, native_1close_1set_1cursor )( JNIEnv *env, jobject sc, jlong cursor )
{
    HOST( "native_close_set_cursor", "(J)Z" );
    return (*env)->CallStaticBooleanMethod( env, host, m, cursor );
}

CTX( jstring, native_1fetch_1next_1set )( JNIEnv *env, jobject sc, jlong cursor )
{
    HOST( "native_fetch_next_set", "(J)Ljava/lang/String;" );
    return (*env)->CallStaticObjectMethod( env, host, m, cursor );
}

SQL( newTimestampValue )( JNIEnv *env, jclass c, jobject value, jobject cal, jlong handle )
{
    HOST( "newTimestampValue", "(Ljava/sql/Timestamp;Ljava/util/Calendar;J)V" );
    (*env)->CallStaticVoidMethod( env, host, m, value, cal, handle );
}

SQL( newIntValue )( JNIEnv *env, jclass c, jint value, jlong handle )
{
    HOST( "newIntValue", "(IJ)V" );
    (*env)->CallStaticVoidMethod( env, host, m, value, handle );
}

SQL( newUTF8Value )( JNIEnv *env, jclass c, jstring value, jlong handle )
{
    HOST( "newUTF8Value", "(Ljava/lang/String;J)V" );
    (*env)->CallStaticVoidMethod( env, host, m, value, handle );
}

SQL( newWCharValue )( JNIEnv *env, jclass c, jstring value, jlong handle )
{
    HOST( "newWCharValue", "(Ljava/lang/String;J)V" );
    (*env)->CallStaticVoidMethod( env, host, m, value, handle );
}

SQL( newBinaryValue )( JNIEnv *env, jclass c, jbyteArray value, jlong handle )
{
    HOST( "newBinaryValue", "([BJ)V" );
    (*env)->CallStaticVoidMethod( env, host, m, value, handle );
}
