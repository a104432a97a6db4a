package com.braletro.marinebarometer

import androidx.compose.ui.unit.Dp

/**
 * Sizes are Dp, the two font sizes are bare Int sp values, and each Fraction field is a unitless
 * ratio.
 */
private data class PanelLayoutTuning(
val dialWidthFraction: Float,
val dialHeightFraction: Float,
val dialTopPadding: Dp,
val minDialSize: Dp,
val maxDialSize: Dp,
val controlButtonWidth: Dp,
val controlButtonHeight: Dp,
val weatherToButtonGap: Dp,
val weatherBoxHeight: Dp,
val weatherBoxBottomPadding: Dp,
val weatherBoxSideInset: Dp,
val weatherPrimaryFontSp: Int,
val weatherSecondaryFontSp: Int,
val knobAngleDegrees: Float,
val knobRadiusFraction: Float,
val dialCollisionRadiusFraction: Float,
val dialControlClearance: Dp
)
