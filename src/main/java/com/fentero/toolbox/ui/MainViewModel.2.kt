/*
 * Holds the observable UI state for the app's tool screens, with no methods of its own in this
 * code. Every property is backed by Compose snapshot state, so a composable that reads it is
 * recomposed when it is written. Single values use mutableStateOf, and the log buffers use
 * mutableStateListOf, which notify on every appended line. Setter visibility decides who may
 * write: private setters only inside this class, internal setters from other code in the same
 * module, and public setters straight from UI controls.
 */
package com.fentero.toolbox.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.fentero.toolbox.core.AppEntry
import com.fentero.toolbox.core.BackupFile
import com.fentero.toolbox.core.DeviceProfile
import com.fentero.toolbox.core.DeviceSnapshot
import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.FlashableRepo
import com.fentero.toolbox.core.LogPayload
import com.fentero.toolbox.core.ModuleInfo
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.OtaRepo
import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.RootInfo
import com.fentero.toolbox.core.SuperImage
import com.fentero.toolbox.core.TermLine
import com.fentero.toolbox.core.UnpackRepo
import java.io.File

/**
 * Extending AndroidViewModel gives access to the Application, and the values held here outlive an
 * Activity recreation such as a rotation.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    // ---- state ----
    var device by mutableStateOf<DeviceSnapshot?>(null); private set
    var root by mutableStateOf<RootInfo?>(null); private set
    /**
     * Starts at null rather than an empty list, so a screen can tell "nothing loaded yet" apart
     * from a load that returned no partitions; partitionsLoading tracks the in-flight state on its
     * own.
     */
    var partitions by mutableStateOf<List<Partition>?>(null); private set
    var partitionsLoading by mutableStateOf(false); private set
    var backups by mutableStateOf<List<BackupFile>?>(null); private set
    var modules by mutableStateOf<List<ModuleInfo>?>(null); private set
    var apps by mutableStateOf<List<AppEntry>?>(null); private set
    var appsLoading by mutableStateOf(false); private set
    var properties by mutableStateOf<List<Pair<String, String>>?>(null); private set
    /**
     * The setter is internal, not private, so other code in this module can set or clear the
     * current Operation directly.
     */
    var op by mutableStateOf<Operation?>(null); internal set
    /**
     * The getter is public and the setter private; putting "private set" on its own line changes
     * nothing.
     */
    var snack by mutableStateOf<String?>(null)
        private set

    var toolResult by mutableStateOf<LogPayload?>(null); private set

    // ---- Terminal state ----
    // The output buffer is a SnapshotStateList so Compose recomposes on every
    // appended line.
    val terminal: SnapshotStateList<TermLine> = mutableStateListOf(
        TermLine("FenteRo Terminal — commandes UNIX hors-connexion.", 0),
        TermLine("Tape « help » pour la liste des commandes.", 0),
    )
    /**
     * Starts at /sdcard even though the type allows null.
     */
    var termCwd by mutableStateOf<String?>("/sdcard"); private set
    var termBusy by mutableStateOf(false); private set

    var installedModulesAvailable by mutableStateOf(false); private set

    // ---- OTA state ----
    var otaStatus by mutableStateOf<OtaRepo.OtaStatus?>(null); private set
    var otaPackage by mutableStateOf<OtaRepo.OtaPackageInfo?>(null); private set
    var otaInspecting by mutableStateOf(false); private set
    var otaRunning by mutableStateOf(false); private set
    /**
     * Starts at 0f. Like otaStage, it has an internal setter, so other code in the module can
     * write it. otaDone and otaError can be changed only by this class.
     */
    var otaProgress by mutableStateOf(0f); internal set
    var otaStage by mutableStateOf<String?>(null); internal set
    var otaDone by mutableStateOf(false); private set
    var otaError by mutableStateOf<String?>(null); private set
    val otaLog = mutableStateListOf<String>()

    // ---- Unpack state ----
    var unpackFile by mutableStateOf<File?>(null); private set
    var unpackName by mutableStateOf<String?>(null); private set
    var unpackParts by mutableStateOf<List<UnpackRepo.Part>?>(null); private set
    /**
     * Because this is a Set, selecting the same part name twice keeps one entry. Null is a
     * different state from an empty selection.
     */
    var unpackSelected by mutableStateOf<Set<String>?>(null); private set
    var unpackLoading by mutableStateOf(false); private set
    var unpackRunning by mutableStateOf(false); internal set
    var unpackProgress by mutableStateOf(0f); internal set
    var unpackStage by mutableStateOf<String?>(null); internal set
    var unpackOutput by mutableStateOf<String?>(null); internal set
    var unpackError by mutableStateOf<String?>(null); internal set
    val unpackLog = mutableStateListOf<String>()

    // ---- Super image state ----
    var deviceProfile by mutableStateOf<DeviceProfile?>(null); private set
    var superFile by mutableStateOf<File?>(null); private set
    var superFileName by mutableStateOf<String?>(null); private set
    var superInfo by mutableStateOf<SuperImage.Info?>(null); private set
    var superSelected by mutableStateOf<Set<String>?>(null); private set
    var superBusy by mutableStateOf(false); private set
    var superProgress by mutableStateOf(0f); internal set
    var superStage by mutableStateOf<String?>(null); internal set
    var superOutput by mutableStateOf<String?>(null); private set
    var superError by mutableStateOf<String?>(null); private set
    val superLog = mutableStateListOf<String>()

    // ---- Pack images (.img → super.img) state ----
    var packImages by mutableStateOf<List<PackImage>?>(null); private set
    var packBusy by mutableStateOf(false); private set
    /**
     * The other tools' progress fields have internal setters, but this one is private, so only
     * this class can advance pack progress.
     */
    var packProgress by mutableStateOf(0f); private set
    var packStage by mutableStateOf<String?>(null); internal set
    var packOutput by mutableStateOf<String?>(null); private set
    var packError by mutableStateOf<String?>(null); private set
    /**
     * packGroup, packAb, packVab and packSparse have public setters so that pack-screen controls
     * can write them directly. They keep these starting values until something assigns them.
     */
    var packGroup by mutableStateOf("sprdinternal_ab_a_b")
    var packAb by mutableStateOf(true)
    var packVab by mutableStateOf(true)
    var packSparse by mutableStateOf(true)
    val packLog = mutableStateListOf<String>()

    // ---- Boot image state ----
    var bootWorkDir by mutableStateOf<String?>(null); private set
    var bootImageName by mutableStateOf<String?>(null); private set
    /**
     * Each entry pairs a String with a Long. Null, the starting value, is different from an empty
     * list.
     */
    var bootFiles by mutableStateOf<List<Pair<String, Long>>?>(null); private set
    var bootBusy by mutableStateOf(false); private set
    var bootMessage by mutableStateOf<String?>(null); private set
    var bootOutput by mutableStateOf<String?>(null); private set
    var bootError by mutableStateOf<String?>(null); private set
    val bootLog = mutableStateListOf<String>()

    // ---- Sparse ⇄ Normal state ----
    var sparseFile by mutableStateOf<File?>(null); private set
    var sparseFileName by mutableStateOf<String?>(null); private set
    var sparseIsSparse by mutableStateOf(false); private set
    var sparseBusy by mutableStateOf(false); private set
    var sparseProgress by mutableStateOf(0f); internal set
    var sparseStage by mutableStateOf<String?>(null); internal set
    var sparseOutput by mutableStateOf<String?>(null); private set
    var sparseError by mutableStateOf<String?>(null); private set

    // ---- Flash Tools state ----
    var flashImages by mutableStateOf<List<FlashableRepo.ImageItem>?>(null); private set
    var flashBusy by mutableStateOf(false); private set
    var flashProgress by mutableStateOf(0f); internal set
    var flashStage by mutableStateOf<String?>(null); internal set
    var flashOutput by mutableStateOf<String?>(null); private set
    var flashError by mutableStateOf<String?>(null); private set
    /**
     * Public to read and write so the flash screen can toggle it directly; it starts false.
     */
    var flashDoubleSlot by mutableStateOf(false)

    // ---- Settings state ----
    var cacheSize by mutableStateOf(0L); private set

    // ---- Output base override ----
    var outputBase by mutableStateOf<String?>(null); private set

    // ---- File manager state ----
    var fmPath by mutableStateOf<String?>(null); private set
    /**
     * Starts null like fmPath, so "no listing held" stays different from an empty directory
     * listing.
     */
    var fmItems by mutableStateOf<List<FileManagerRepo.FileItem>?>(null); private set

}
