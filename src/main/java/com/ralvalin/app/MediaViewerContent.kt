/*
 * Shows one media asset, described by a JSON object, on a full screen: a header with its name and
 * a close button, a central area, the original's size and notes, optional previous/next
 * navigation, and a save button. The caller owns the error and file states. The central area waits
 * until the file state is non-null before it shows any media. A video playback failure writes into
 * the error state, and the message then replaces the player.
 */
package com.ralvalin.app

import android.graphics.Bitmap
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import org.json.JSONObject

internal class MediaViewerContent(
    private val asset: JSONObject,
    private val position: String?,
    private val save: ManagedActivityResultLauncher<String,Uri?>,
    private val close: () -> Unit,
    private val errorState: MutableState<String?>,
    private val fileState: MutableState<File?>,
    private val previous: (() -> Unit)?,
    private val next: (() -> Unit)?
) {
    @Composable fun Content() { Column(Modifier.fillMaxSize().systemBarsPadding().padding(18.dp)) {
        Row(verticalAlignment=Alignment.CenterVertically) { Text(s(asset,"filename"),Modifier.weight(1f),maxLines=1); IconButton(onClick=close){Icon(Icons.Default.Close,"关闭")} }
        Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { val error=errorState.value
            // Branch order matters: an error hides everything else, and a null file shows the
            // spinner, so later branches can rely on a file. The bitmap state is keyed to the
            // file, so a new file starts empty until the effect fills it. The scale and pan states
            // are not keyed, so the zoom level carries over when the file changes.
            when { error != null -> Text(error); fileState.value == null -> CircularProgressIndicator(); s(asset,"kind") == "photo" -> { val scale=remember { mutableFloatStateOf(1f) }; val pan=remember { mutableStateOf(Offset.Zero) }; val file=fileState.value; val bitmap=remember(file) { mutableStateOf<Bitmap?>(null) }; LaunchedEffect(file) { mediaViewerLoadBitmap(fileState,bitmap) }
                    bitmap.value?.let { Image(it.asImageBitmap(),s(asset,"filename"),Modifier.fillMaxSize().pointerInput(Unit){ mediaViewerPinchZoom(scale,pan) }.graphicsLayer { scaleX=scale.floatValue; scaleY=scale.floatValue; translationX=pan.value.x; translationY=pan.value.y },contentScale=ContentScale.Fit) } }
                // The factory runs once and reads the path when the view is created. Returning
                // true from the error listener marks the error as handled. Setting the error state
                // switches the branch to the message, which disposes the view, and onRelease then
                // stops playback.
                s(asset,"kind") == "video" -> AndroidView({ context -> VideoView(context).apply { setVideoPath(fileState.value!!.path); MediaController(context).also { it.setAnchorView(this); setMediaController(it) }; setOnPreparedListener{ start() }; setOnErrorListener{_,_,_-> errorState.value="系统无法播放该编码，可保存原件到其他播放器。"; true } } }, Modifier.fillMaxSize(), onRelease = { it.stopPlayback() })
                else -> AudioPlayer(fileState.value!!) } }
        // A value of 5242880 bytes gives 5242880/1048576 = 5.00 MiB. A missing "bytes" key reads
        // as 0 and shows 0.00.
        Text("服务器原件 ${"%.2f".format(asset.optLong("bytes")/1048576.0)} MiB", fontSize=12.sp)
        // Shown for every non-photo kind, and for a photo whose "hasDisplay" flag is missing or
        // false.
        if(s(asset,"kind") != "photo" || !asset.optBoolean("hasDisplay")) Text("当前直接播放服务器原件，未使用转码展示版。", fontSize=12.sp)
        // The row appears only when a position label is given. Each arrow is disabled when its
        // callback is null.
        if(position != null) Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically){
            TextButton(onClick={previous?.invoke()},enabled=previous!=null){Text("上一个")}; Text(position); TextButton(onClick={next?.invoke()},enabled=next!=null){Text("下一个")}
        }
        Text("保存原件可能包含拍摄设备记录的原始元数据。", Modifier.padding(vertical=8.dp), fontSize=12.sp)
        // The launcher receives the name string from s, called with "media" as its third argument.
        Button(onClick={save.launch(s(asset,"filename","media"))}, Modifier.fillMaxWidth()){ Text("保存原件") }
    } }
}
