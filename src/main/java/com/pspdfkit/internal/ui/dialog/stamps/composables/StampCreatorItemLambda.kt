/*
 * Renders the date and time toggle rows of a custom stamp item and keeps the stamp preview in step
 * with them. The composable reads the MutableState holders passed to the constructor, so it
 * recomposes when any of them change. Flipping a switch calls a handler that stores the new flag
 * and rebuilds the title text from both flags. The handler then builds a fresh stamp preview from
 * the count, the stamp text, that title and the base item. The title must be rebuilt before the
 * preview, because the preview reads titleText.value.
 */
package com.pspdfkit.internal.ui.dialog.stamps.composables

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pspdfkit.R
import com.pspdfkit.annotations.stamps.StampPickerItem
import io.nutrient.presentation.utils.modifier.debugTestTag

/**
 * Holds state holders shared with the rest of the stamp creator. The handlers both read and write
 * them, so their writes reach only code that observes these same instances. Only item, the base
 * picker item, is a plain value.
 */
internal class StampCreatorItemLambda(
    private val styling: StampCreatorStyling,
    private val dateFlag: MutableState<Boolean>,
    private val titleText: MutableState<String>,

    private val context: Context,
    private val timeFlag: MutableState<Boolean>,
    private val stampItem: MutableState<StampPickerItem>,

    private val count: MutableIntState,
    private val stampText: MutableState<String>,

    private val item: StampPickerItem

) {

    @Composable
    fun renderItem(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = stringResource(R.string.pspdf__date_switch))
                // The switch shows dateFlag.value and does not flip itself; it moves only after
                // the handler updates that state and the row recomposes.
                Switch(checked = dateFlag.value,
                    onCheckedChange = { flag ->
                        onDateSwitchChanged(context, item, dateFlag, timeFlag, titleText, count, stampText, stampItem, flag)
                    },
                    modifier= Modifier.debugTestTag("custom_stamp_date_switch"),

                    colors = SwitchDefaults.colors(checkedThumbColor = Color(styling.switchColor()),
                        checkedTrackColor = Color(styling.switchColor())))

            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = stringResource(R.string.pspdf__time_switch))
                // The handler takes timeFlag before dateFlag, in the order onTimeSwitchChanged
                // declares its parameters.
                Switch(checked = timeFlag.value,
                    onCheckedChange = { flag ->
                        onTimeSwitchChanged(context, item, timeFlag, dateFlag, titleText, count, stampText, stampItem, flag)
                    },
                    modifier= Modifier.debugTestTag("custom_stamp_time_switch"),

                    colors = SwitchDefaults.colors(checkedThumbColor = Color(styling.switchColor()),
                        checkedTrackColor = Color(styling.switchColor())))

            }
        }
    }

    /**
     * Receives the constructor's state holders as arguments instead of reading the fields.
     */
    private fun onDateSwitchChanged(
        context: Context,
        item: StampPickerItem,
        dateFlag: MutableState<Boolean>,
        timeFlag: MutableState<Boolean>,
        titleText: MutableState<String>,

        count: MutableIntState,
        stampText: MutableState<String>,
        stampItem: MutableState<StampPickerItem>,
        flag: Boolean
    ) {
        dateFlag.setFlag( flag)

        // Reads both flags back from state after setFlag instead of using flag directly. The title
        // is built from what setFlag left in dateFlag plus the unchanged time choice, so turning
        // date on keeps whatever time setting was already active.
        titleText.setTitleText(
            createTitlePreview(context, dateFlag.value, timeFlag.value)
        )

        // Runs after setTitleText because it reads titleText.value; placed earlier, it would not
        // see anything setTitleText wrote.
        stampItem.setStampItem(createStampPreview(context, count.value, stampText.value, titleText.value, item))

    }

    private fun onTimeSwitchChanged(
        context: Context,
        item: StampPickerItem,
        timeFlag: MutableState<Boolean>,
        dateFlag: MutableState<Boolean>,
        titleText: MutableState<String>,
        count: MutableIntState,
        stampText: MutableState<String>,
        stampItem: MutableState<StampPickerItem>,
        flag: Boolean
    ) {
        // Mirrors the date handler but stores the flag through setFlagState instead of setFlag.
        timeFlag.setFlagState( flag)

        // Uses the same title builder and argument order as the date handler, so both switches
        // produce the same title for the same pair of flags.
        titleText.setTitleText(
            createTitlePreview(context, dateFlag.value, timeFlag.value)
        )

        // Must stay after the title update for the same reason as in the date handler.
        stampItem.setStampItem(createStampPreview(context, count.value, stampText.value, titleText.value, item))

    }
}
