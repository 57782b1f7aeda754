/*
 * Shows a Material alert dialog with a title, one editable text field that starts with
 * defaultText, and a negative and a positive button. The typed text lives in local remembered
 * state, and only the positive button passes it back to the caller. The negative button and
 * dismissal call their callbacks without the text. None of the callbacks hides the dialog here, so
 * the caller must stop composing it to close it.
 */
package io.nutrient.presentation.bookmarks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.AlertDialog
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview

@Composable
fun DialogWithTextInput(
    title: String,
    defaultText: String,
    positiveText: String,
    negativeText: String,
    onPositiveClick: (text: String) -> Unit,
    onNegativeClick: () -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // remember has no key, so changing defaultText while the dialog is shown does not reset the
    // field; after a change from "A" to "B", it still shows "A" or the user's edit.
    var text by remember { mutableStateOf(defaultText) }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        buttons = {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                // The Box puts this Row at the end edge, so both buttons sit at the right, with
                // the negative button first.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = { onNegativeClick() }) {
                        Text(text = negativeText)
                    }
                    // This passes the text as it is at click time, which can be an empty string if
                    // the user cleared the field.
                    TextButton(onClick = { onPositiveClick(text) }) {
                        Text(text = positiveText)
                    }
                }
            }
        },
        modifier = modifier,
        title = {
            Text(text = title)
        },
        text = {
            TextField(
                value = text,
                onValueChange = {
                    text = it
                },
                colors = TextFieldDefaults.textFieldColors(backgroundColor = Color.White)
            )
        }
    )
}

@Preview
@Composable
fun DialogWithTextInputPreview() {
    // The callbacks do nothing, so the preview shows only the layout.
    DialogWithTextInput(
        title = "A title",
        defaultText = "Some text",
        positiveText = "Ok",
        negativeText = "Cancel",
        onPositiveClick = { },
        onNegativeClick = { },
        onDismissRequest = { }
    )
}
