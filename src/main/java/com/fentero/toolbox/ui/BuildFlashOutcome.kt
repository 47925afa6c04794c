/*
 * Builds a flashable zip from flashImages using the flashDoubleSlot option, and copies build
 * progress and stage into view-model fields through handler.post.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FlashableRepo
import java.io.File

/** Packs the firmware images into a flashable zip, updating the progress and the build stage. */
internal suspend fun MainViewModel.buildFlashOutcome(zip: File): FlashableRepo.Outcome =
    FlashableRepo.build(
        flashImages,
        FlashableRepo.Options(flashDoubleSlot),
        zip,
    ) { fraction, stage ->
        handler.post {
            flashProgress = fraction
            // Blank stages are skipped, so the last real stage label stays shown while progress
            // keeps advancing.
            if (stage.isNotBlank()) flashStage = stage
        }
    }
