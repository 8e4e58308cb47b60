/*
 * Edits and draws a collage layout held as JSON, where each element stores its box as fractions of
 * the canvas width and height plus a rotation in degrees. BoardEditor owns the selection, the draw
 * mode and two stacks of serialized layouts. Each edit builds a new layout and hands it to the
 * change callback through commit, which records the old layout for undo. BoardCanvas draws the
 * elements in list order and turns taps, drags and freehand strokes into callbacks, so it never
 * edits the layout itself. BoardPreview reuses the same canvas with no selection and callbacks
 * that do nothing.
 */
package com.ralvalin.app

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.min

@Composable
fun BoardEditor(model: AppModel, layout: JSONObject, assets: List<JSONObject>, change: (JSONObject) -> Unit) {
    // An empty id means nothing is selected; tapping empty canvas, removing the element, clearing
    // or toggling draw mode all set it back to empty.
    var selected by remember { mutableStateOf("") }
    var textInput by remember { mutableStateOf("") }
    var drawing by remember { mutableStateOf(false) }
    var clearDialog by remember { mutableStateOf(false) }
    var sliding by remember { mutableStateOf(false) }
    // Undo and redo hold whole layouts as JSON strings, newest last; being remembered state, they
    // start empty whenever the editor enters composition.
    val undo = remember { mutableStateOf<List<String>>(emptyList()) }
    val redo = remember { mutableStateOf<List<String>>(emptyList()) }
    // Parsed again on every recomposition from the layout passed in, so it matches the latest
    // layout the caller supplies.
    val elements = layout.array("elements").objects()
    val selectedObject = elements.firstOrNull { it.s("id") == selected }
    // Every slider change goes through updateElement, but a drag commits one undo entry: its first
    // change pushes the layout from before it, later ones keep undo as it is until
    // onValueChangeFinished.
    fun slide(mutate: (JSONObject) -> Unit) { val before = undo.value; updateElement(layout, change, undo, redo, selected, mutate); if (sliding) undo.value = before; sliding = true }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("轻拼贴", style = MaterialTheme.typography.titleLarge)
        Text("点击元素选中，再拖动。位置、旋转与笔触作为结构化数据保存。", fontSize = 12.sp)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { addElement(assets, model, elements, layout, textInput, { textInput = it }, change, undo, redo, { selected = it }, "image") }) { Text("照片") }
            OutlinedButton(onClick = { addElement(assets, model, elements, layout, textInput, { textInput = it }, change, undo, redo, { selected = it }, "sticker") }) { Text("贴纸") }
            FilterChip(selected = drawing, onClick = { drawing = !drawing; selected = "" }, label = { Text("笔触") })
            // Undo pushes the current layout onto redo before applying the newest undo entry, so
            // the two buttons can swap states back and forth; neither stack is trimmed here,
            // unlike in commit.
            OutlinedButton(onClick = { if (undo.value.isNotEmpty()) { redo.value = redo.value + layout.toString(); change(JSONObject(undo.value.last())); undo.value = undo.value.dropLast(1) } }, enabled = undo.value.isNotEmpty()) { Text("撤销") }
            OutlinedButton(onClick = { if (redo.value.isNotEmpty()) { undo.value = undo.value + layout.toString(); change(JSONObject(redo.value.last())); redo.value = redo.value.dropLast(1) } }, enabled = redo.value.isNotEmpty()) { Text("重做") }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            OutlinedTextField(textInput, { textInput = it }, label = { Text("文字") }, modifier = Modifier.weight(1f))
            TextButton(onClick = { addElement(assets, model, elements, layout, textInput, { textInput = it }, change, undo, redo, { selected = it }, "text") }) { Text("添加") }
        }
        // Moves go through updateElement, so each finished drag becomes one undo entry; strokes
        // are appended by addStroke.
        BoardCanvas(model, layout, assets, selected, drawing, onSelect = { selected = it }, onMove = { id, x, y -> updateElement(layout, change, undo, redo, id) { it.put("x", x).put("y", y) } }, onStroke = { points -> addStroke(layout, elements, change, undo, redo, points) })
        selectedObject?.let { item ->
            Text("旋转 · ${item.optDouble("rotation").toInt()}°", fontSize = 12.sp)
            // Ending the drag clears sliding, so the next drag on either slider records a fresh
            // undo entry.
            Slider(item.optDouble("rotation").toFloat(), { slide { target -> target.put("rotation", it) } }, valueRange = -180f..180f, onValueChangeFinished = { sliding = false })
            Text("大小", fontSize = 12.sp)
            // Only the shown value is clamped; the stored width stays as it is until the slider
            // moves.
            val width = item.optDouble("width", .5).toFloat().coerceIn(.1f, 1f)
            // Height scales with width to keep the box's proportions, capped at 1.2 of the canvas
            // height: width .5 and height .2 give a ratio of .4, so sliding to .8 sets height to
            // .32.
            Slider(width, { value -> slide { target -> val ratio = target.optDouble("height", .2) / target.optDouble("width", .5); target.put("width", value).put("height", (value * ratio).coerceAtMost(1.2)) } }, valueRange = 0.1f..1f, onValueChangeFinished = { sliding = false })
            // Removal commits the element list without the selected id, so undo brings the element
            // back.
            TextButton(onClick = {
                val copy = layout.copyJson()
                val kept = elements.filter { it.s("id") != selected }
                commit(layout, change, undo, redo, copy.put("elements", JSONArray(kept)))
                selected = ""
            }) { Text("移除当前元素") }
        }
        TextButton(onClick = { clearDialog = true }) { Text("清空画布") }
        if (clearDialog) {
            // Confirming commits an empty element list through commit, so the cleared canvas can
            // be undone like any other edit.
            AlertDialog(
                onDismissRequest = { clearDialog = false },
                confirmButton = { TextButton(onClick = { commit(layout, change, undo, redo, layout.copyJson().put("elements", JSONArray())); selected = ""; clearDialog = false }) { Text("清空") } },
                dismissButton = { TextButton(onClick = { clearDialog = false }) { Text("保留") } },
                title = { Text("清空当前拼贴画布？") },
                text = { Text("该操作仅存在于本地草稿，可继续通过撤销恢复。") },
            )
        }
    }
}

/**
 * Read-only rendering: no element is selected, draw mode is off and the default callbacks ignore
 * taps, drags and strokes.
 */
@Composable
fun BoardPreview(model: AppModel, layout: JSONObject, assets: List<JSONObject>) {
    BoardCanvas(model, layout, assets)
}

/**
 * Keeps only gesture and image state locally: decoded photos, the points of a stroke in progress
 * and the pixel offset of a move in progress; the layout is only read.
 */
@Composable
private fun BoardCanvas(model: AppModel, layout: JSONObject, assets: List<JSONObject>, selected: String = "", drawing: Boolean = false, onSelect: (String) -> Unit = {}, onMove: (String, Float, Float) -> Unit = { _, _, _ -> }, onStroke: (List<Offset>) -> Unit = {}) {
    val elements = layout.array("elements").objects()
    // Keyed by asset id, so image elements find their bitmap through their assetId.
    val bitmaps = remember { mutableStateOf<Map<String, Bitmap>>(emptyMap()) }
    val points = remember { mutableStateOf<List<Offset>>(emptyList()) }
    val drag = remember { mutableStateOf(Offset.Zero) }
    // Reruns only when the list of asset ids changes. Each photo asset is fetched in its display
    // variant when hasDisplay is set, else the original, and decoded on the IO dispatcher; any
    // asset whose fetch or decode fails is left out, so its image elements draw the grey
    // placeholder.
    LaunchedEffect(assets.map { it.s("id") }) {
        bitmaps.value = assets.filter { it.s("kind") == "photo" }.mapNotNull { asset ->
            runCatching { model.api.media(asset, if (asset.optBoolean("hasDisplay")) "display" else "original") }.mapCatching { file -> withContext(Dispatchers.IO) { decodeBitmap(file) } }.getOrNull()?.let { asset.s("id") to it }
        }.toMap()
    }
    // The gesture detectors are keyed on the serialized layout and the draw flag, so they restart
    // with the current elements whenever either changes and never hit-test a stale list.
    Canvas(
        Modifier.fillMaxWidth().aspectRatio(.75f).background(Color.White)
            .pointerInput(layout.toString(), drawing) { detectTapGestures { offset ->
                if (!drawing) onSelect(elements.asReversed().firstOrNull { element ->
                    val x = offset.x / size.width; val y = offset.y / size.height
                    // The list is searched from the end because later elements are drawn on top.
                    // Strokes are skipped, the test uses the unrotated box in canvas fractions,
                    // and a miss yields an empty id, which clears the selection.
                    element.s("type") != "stroke" && x in element.optDouble("x")..(element.optDouble("x") + element.optDouble("width")) && y in element.optDouble("y")..(element.optDouble("y") + element.optDouble("height"))
                }?.s("id").orEmpty())
            } }
            .pointerInput(selected, drawing, layout.toString()) { detectDragGestures(onDragStart = { offset ->
                drag.value = Offset.Zero
                if (drawing) points.value = listOf(Offset(offset.x / size.width, offset.y / size.height))
            }, onDragEnd = {
                if (!drawing) elements.firstOrNull { it.s("id") == selected }?.let { onMove(selected, (it.optDouble("x") + drag.value.x / size.width).toFloat().coerceIn(-.2f, 1.1f), (it.optDouble("y") + drag.value.y / size.height).toFloat().coerceIn(-.2f, 1.1f)) }
                else { if (points.value.size > 1) onStroke(points.value); points.value = emptyList() }
                drag.value = Offset.Zero
            }) { change, amount ->
                change.consume()
                // In draw mode each move appends a point in canvas fractions, and onDragEnd keeps
                // the stroke only if it has at least two points. Otherwise the pixel delta
                // accumulates until onDragEnd converts it: on a 1000 px wide canvas a 100 px drag
                // moves x from .15 to .25, clamped to -.2..1.1.
                if (drawing) points.value = points.value + Offset(change.position.x / size.width, change.position.y / size.height)
                else drag.value += amount
            } },
    ) {
        // Elements draw in list order, so later ones cover earlier ones.
        elements.forEach { element ->
            val id = element.s("id")
            // While a move is in progress the selected element is shifted by the uncommitted pixel
            // drag, so it follows the finger before onMove writes the new position.
            val offset = Offset(element.optDouble("x").toFloat() * size.width + if (id == selected) drag.value.x else 0f, element.optDouble("y").toFloat() * size.height + if (id == selected) drag.value.y else 0f)
            val boxSize = Size(element.optDouble("width").toFloat() * size.width, element.optDouble("height").toFloat() * size.height)
            val angle = element.optDouble("rotation").toFloat()
            // Rotation turns about the box centre; a stroke made by addStroke has the whole canvas
            // as its box, so rotating it turns it about the canvas centre.
            withTransform({ rotate(angle, Offset(offset.x + boxSize.width / 2, offset.y + boxSize.height / 2)) }) {
                when (element.s("type")) {
                    "image" -> bitmaps.value[element.s("assetId")]?.let { drawImage(it.asImageBitmap(), dstOffset = IntOffset(offset.x.toInt(), offset.y.toInt()), dstSize = IntSize(boxSize.width.toInt().coerceAtLeast(1), boxSize.height.toInt().coerceAtLeast(1))) } ?: run { drawRect(Color(0xFFF1F1F1), offset, boxSize); drawContext.canvas.nativeCanvas.drawText("素材尚未载入", offset.x + 8, offset.y + 24, Paint().apply { color = android.graphics.Color.DKGRAY; textSize = 20f }) }
                    "stroke" -> strokePath(element.array("points").objects().map { Offset(it.optDouble("x").toFloat(), it.optDouble("y").toFloat()) }, element.optDouble("strokeWidth", .005).toFloat() * size.width, Color.Black)
                    "sticker", "text" -> {
                        // A sticker glyph takes 80% of the box height. Text takes the smaller of
                        // 35% of the height and 13% of the width, at least 12 px: a .5 by .2 box
                        // on a 1000 by 1333 px canvas gives min(93, 65) = 65 px. An unparsable
                        // color falls back to black. Each line's baseline sits one text size below
                        // the previous, the first one text size below the box top.
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = runCatching { android.graphics.Color.parseColor(element.s("color", "#000000")) }.getOrDefault(android.graphics.Color.BLACK); textSize = if (element.s("type") == "sticker") boxSize.height * .8f else min(boxSize.height * .35f, boxSize.width * .13f).coerceAtLeast(12f); typeface = Typeface.create("serif", Typeface.NORMAL) }
                        (if (element.s("type") == "sticker") element.s("symbol") else element.s("text")).lines().forEachIndexed { index, line -> drawContext.canvas.nativeCanvas.drawText(line, offset.x, offset.y + paint.textSize * (index + 1), paint) }
                    }
                }
                // The outline is drawn 3 px outside the box and inside the rotation, so it turns
                // with the element.
                if (id == selected) drawRect(Color.Gray, Offset(offset.x - 3, offset.y - 3), Size(boxSize.width + 6, boxSize.height + 6), style = Stroke(2f))
            }
        }
        // The stroke in progress is drawn last and unrotated, with the same width fraction
        // addStroke stores, so it looks the same once committed.
        strokePath(points.value, size.width * .005f, Color.Black)
    }
}

/**
 * Points are canvas fractions, scaled here to pixels of the current draw scope; a path needs two
 * points, so shorter lists draw nothing.
 */
private fun DrawScope.strokePath(points: List<Offset>, width: Float, color: Color) {
    if (points.size < 2) return
    val path = Path().apply { moveTo(points.first().x * size.width, points.first().y * size.height); points.drop(1).forEach { lineTo(it.x * size.width, it.y * size.height) } }
    drawPath(path, color, style = Stroke(width))
}

/**
 * Every edit passes through here: the current layout is pushed onto undo, which keeps only its
 * newest 40 entries, and redo is emptied because a new edit makes the redone states unreachable.
 */
private fun commit(layout: JSONObject, change: (JSONObject) -> Unit, undo: MutableState<List<String>>, redo: MutableState<List<String>>, newLayout: JSONObject) {
    undo.value = (undo.value + layout.toString()).takeLast(40); redo.value = emptyList(); change(newLayout)
}

/**
 * Rebuilds the element list from copyJson copies and runs mutate only on the copy whose id
 * matches; an id matching no element still commits an unchanged layout along with an undo entry.
 */
private fun updateElement(layout: JSONObject, change: (JSONObject) -> Unit, undo: MutableState<List<String>>, redo: MutableState<List<String>>, id: String, mutate: (JSONObject) -> Unit) {
    val copy = layout.copyJson()
    copy.put("elements", JSONArray(copy.array("elements").objects().map { item -> item.copyJson().also { if (it.s("id") == id) mutate(it) } }))
    commit(layout, change, undo, redo, copy)
}

/**
 * New elements start at .15, .15 with a .5 by .2 box, no rotation and black color, and become the
 * selection. A photo needs at least one photo asset and fewer than six image elements already
 * placed. The asset is picked round robin by the current image count: with three photos and four
 * images placed, index 4 % 3 = 1 is used. Blank text adds nothing; added text clears the input.
 */
private fun addElement(assets: List<JSONObject>, model: AppModel, elements: List<JSONObject>, layout: JSONObject, textInput: String, setText: (String) -> Unit, change: (JSONObject) -> Unit, undo: MutableState<List<String>>, redo: MutableState<List<String>>, selected: (String) -> Unit, type: String) {
    val item = obj("id" to UUID.randomUUID().toString(), "type" to type, "x" to .15, "y" to .15, "width" to .5, "height" to .2, "rotation" to 0, "color" to "#000000")
    when (type) {
        "image" -> {
            val photo = assets.filter { it.s("kind") == "photo" }
            if (photo.isEmpty()) return model.inform("先添加并完成照片上传，再放入画布")
            if (elements.count { it.s("type") == "image" } >= 6) return model.inform("每张拼贴最多六张照片")
            item.put("assetId", photo[elements.count { it.s("type") == "image" } % photo.size].s("id")).put("height", .35)
        }
        "sticker" -> item.put("symbol", "♡")
        "text" -> { if (textInput.isBlank()) return; item.put("text", textInput); setText("") }
    }
    commit(layout, change, undo, redo, layout.copyJson().put("elements", JSONArray(elements + item)))
    selected(item.s("id"))
}

/**
 * A stroke's box is the whole canvas, so its points, stored as canvas fractions, need no offset;
 * the .005 width matches the preview drawn in BoardCanvas. Unlike addElement, the new stroke is
 * not selected.
 */
private fun addStroke(layout: JSONObject, elements: List<JSONObject>, change: (JSONObject) -> Unit, undo: MutableState<List<String>>, redo: MutableState<List<String>>, points: List<Offset>) {
    val item = obj("id" to UUID.randomUUID().toString(), "type" to "stroke", "x" to 0, "y" to 0, "width" to 1, "height" to 1, "rotation" to 0, "points" to JSONArray(points.map { obj("x" to it.x, "y" to it.y) }), "strokeWidth" to .005, "color" to "#000000")
    commit(layout, change, undo, redo, layout.copyJson().put("elements", JSONArray(elements + item)))
}
