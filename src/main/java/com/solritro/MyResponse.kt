/*
 * Gson target for a JSON reply whose "NativeMap" object holds the screen texts.
 */
package com.solritro

import com.google.gson.annotations.SerializedName

data class MyResponse(
        @SerializedName("NativeMap")
        val NativeMap: NativeMap
)
