/*
 * Runs the main screen of an eight-track SoundFont player, tying the track rows to the audio
 * engine, to a library of SF2 files, and to saved JSON configurations. On create it builds the
 * managers and starts the engine, then wires the rows and buttons. Next, a worker thread reads the
 * presets of every library file into libraryPresets, and the UI thread then reapplies the state
 * kept in preferences. The track dialog reads libraryPresets and trackSf2Files to offer a file and
 * preset. Loading a file into the engine and recording its name in trackSf2Files both happen in
 * loadSf2FromLibrary, while captureCurrentState and restoreState convert between the rows and
 * AppState for saving and loading. Each resume reconnects a MIDI input device and a saved audio
 * output, and onDestroy closes them and stops the engine.
 */
package com.example.playersf2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.AudioManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.playersf2.databinding.ActivityMainBinding
import com.example.playersf2.databinding.ItemTrackBinding
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Views and trackSf2Files are touched only on the main thread; the library scan and the SF2 import
 * run on worker threads and hand their results back through runOnUiThread.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Constructed and started in onCreate and stopped in onDestroy; every per-track call on it
     * takes a track index from 0 to 7.
     */
    private lateinit var audioEngine: AudioEngine
    private lateinit var stateManager: StateManager
    private lateinit var libraryManager: LibraryManager
    
    // In-Memory Cache of Instruments in Library
    // Map<Filename, List<Preset>>
    val libraryPresets = ConcurrentHashMap<String, List<Preset>>()
    
    /**
     * Replaced each time a MIDI device is opened and connected in setupMidi.
     */
    private var midiReceiver: Sf2MidiReceiver? = null
    
    // SF2 Track Management
    private val trackSf2Files = arrayOfNulls<String>(8) // Stores filename (not path)
    /**
     * Created on first use and then reused; later calls only swap its message.
     */
    private var loadingDialog: AlertDialog? = null

    // Activity Result Launchers
    private val importSf2Launcher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { importSf2ToLibrary(it) }
    }

    /**
     * The result only produces a toast; a denied permission is not asked for again until the next
     * onCreate.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
           Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show()
        } else {
           Toast.makeText(this, "Permission Denied. Cannot load files.", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Receives the document chosen after the long press on Save; a cancelled picker gives null and
     * nothing happens.
     */
    private val saveConfigLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        uri?.let { saveConfigToUri(it) }
    }
    
    private val loadConfigLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { loadConfigFromUri(it) }
    }
    
    /**
     * Set only after a save to, or load from, a picked document succeeds.
     */
    private var currentConfigUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Hides the system bars before any other view setup.
        hideSystemUI()

        stateManager = StateManager(this)
        libraryManager = LibraryManager(this)
        // The listener is attached before start(); runOnUiThread moves each meter update onto the
        // main thread, where views may be changed.
        audioEngine = AudioEngine(this)
        audioEngine.midiActivityListener = object : AudioEngine.MidiActivityListener {
            override fun onNoteActivity(trackIndex: Int, active: Boolean, velocity: Int) {
                runOnUiThread {
                    updateVuMeter(trackIndex, active, velocity)
                }
            }
        }
        audioEngine.start()

        // Must follow the engine's construction, because each row pushes its initial active state
        // to the engine here.
        setupTracks()
        checkPermissions()
        setupSettingsButton()
        setupToolbarButtons()
        
        // Scan & Restore
        scanLibraryAndRestore()
    }

    /**
     * Shows the blocking dialog, refills libraryPresets on a worker thread, then reapplies the
     * preferences state on the UI thread. The import and delete paths also call this, so each of
     * them ends with every saved track reloaded from preferences.
     */
    private fun scanLibraryAndRestore() {
        showLoadingDialog("Aguarde carregando seus instrumentos...")
        
        Thread {
            // Clearing first drops files that were deleted since the last scan; until the loop
            // ends, readers on the UI thread see only part of the map.
            libraryPresets.clear()
            val files = libraryManager.getFiles()
            
            // Scan all files to populate presets map
            files.forEach { file ->
                val presets = audioEngine.getPresetsFromFile(file.absolutePath)
                // Keyed by name rather than path, matching how LibraryManager.getFile looks files
                // up.
                libraryPresets[file.name] = presets
            }
            
            // The dialog and restore touch views, so they wait for the main thread.
            runOnUiThread {
                hideLoadingDialog()
                
                // Restore State immediately after loading info
                restoreLastState()
            }
        }.start()
    }

    private fun setupToolbarButtons() {
        binding.btnLibrary.setOnClickListener { showLibraryManagerDialog() }
        binding.btnSave.setOnClickListener { showSaveConfigDialog() }
        // A long press saves to, or loads from, a document that the user picks.
        binding.btnSave.setOnLongClickListener { 
             // Returning true marks the long press as handled, so the plain click listener does
             // not also fire.
             saveConfigLauncher.launch("config.json"); true 
        }
        binding.btnLoadConfig.setOnClickListener { showLoadConfigDialog() }
        binding.btnLoadConfig.setOnLongClickListener { loadConfigLauncher.launch(arrayOf("application/json")); true }
        
        // An enabled callback takes over the back press, so leaving always goes through the
        // confirmation dialog.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showExitConfirmation()
            }
        })
    }

    /**
     * The copy runs off the main thread. On success a full rescan follows and shows the same
     * loading dialog again, so the new file's presets appear in libraryPresets.
     */
    private fun importSf2ToLibrary(uri: Uri) {
        showLoadingDialog("Importing SF2...")
        Thread {
            val success = libraryManager.importFile(uri)
            runOnUiThread {
                hideLoadingDialog()
                if (success) {
                    Toast.makeText(this, "Imported successfully!", Toast.LENGTH_SHORT).show()
                    // Re-scan library to include new file
                     scanLibraryAndRestore()
                } else {
                    Toast.makeText(this, "Import failed.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Lists the files currently in the library; tapping one asks whether to delete it, and
     * "Adicionar Novo" opens the document picker for another SF2.
     */
    private fun showLibraryManagerDialog() {
        val files = libraryManager.getFiles()
        val names = files.map { it.name }.toTypedArray()
        
        AlertDialog.Builder(this)
            .setTitle("Biblioteca de Instrumentos")
            .setItems(names) { _, which ->
                val selectedFile = names[which]
                AlertDialog.Builder(this)
                    .setTitle("Apagar Arquivo")
                    .setMessage("Deseja apagar '$selectedFile'?")
                    .setPositiveButton("Apagar") { _, _ ->
                        if (libraryManager.deleteFile(selectedFile)) {
                            Toast.makeText(this, "Arquivo apagado", Toast.LENGTH_SHORT).show()
                            // The rescan runs in the background. The list reopened 500 ms later
                            // reads libraryManager.getFiles directly, so it does not wait for the
                            // scan to finish.
                            scanLibraryAndRestore()
                            // Re-open the dialog to show the updated list
                            binding.root.postDelayed({ showLibraryManagerDialog() }, 500)
                        } else {
                            Toast.makeText(this, "Erro ao apagar", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
            .setPositiveButton("Adicionar Novo") { _, _ ->
                // Allow importing more
                importSf2Launcher.launch(arrayOf(
                    "application/x-soundfont", "audio/x-soundfont", 
                    "application/octet-stream", "*/*"
                ))
            }
            .setNeutralButton("Fechar", null)
            .show()
    }

    /**
     * Builds a form with a name field, a file spinner and a preset spinner. Choosing a file
     * refills the preset spinner, and choosing a preset overwrites the name field. Apply loads the
     * pair through loadSf2FromLibrary, and "Limpar" only clears the label and the recorded file
     * name.
     */
    private fun showTrackSettingsDialog(trackIndex: Int, itemBinding: ItemTrackBinding) {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // Padding is given in raw pixels, not dp.
        layout.setPadding(50, 40, 50, 40)

        // 1. Name Section
        val lblName = TextView(this)
        lblName.text = "Nome da Faixa"
        lblName.setTypeface(null, Typeface.BOLD)
        val inputName = EditText(this)
        // Starts from the label currently shown on the row.
        inputName.setText(itemBinding.textInstrumentName.text)
        layout.addView(lblName)
        layout.addView(inputName)

        // 2. SF2 File Section
        val lblFile = TextView(this)
        lblFile.text = "\nBiblioteca (SF2)" 
        lblFile.setTypeface(null, Typeface.BOLD)
        val spinnerBank = Spinner(this)
        layout.addView(lblFile)
        layout.addView(spinnerBank)

        // 3. Instrument Section
        val lblInstrument = TextView(this)
        lblInstrument.text = "\nInstrumento (Preset)"
        lblInstrument.setTypeface(null, Typeface.BOLD)
        val spinnerInstr = Spinner(this)
        layout.addView(lblInstrument)
        layout.addView(spinnerInstr)

        // Prepare Data
        val fileList = libraryPresets.keys.toList().sorted()
        
        // Setup Bank Adapter
        val bankAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, fileList)
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerBank.adapter = bankAdapter

        // If track already has a file, select it
        val currentFile = trackSf2Files[trackIndex]
        if (currentFile != null) {
            val pos = fileList.indexOf(currentFile)
            // A recorded file that is no longer in the library is not found, and the spinner stays
            // on position 0.
            if (pos >= 0) spinnerBank.setSelection(pos)
        }

        // Listener for Bank changes
        spinnerBank.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // A Spinner also reports its first selection after layout, so the preset list is
            // filled as soon as the dialog shows, not only when the user picks a file.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val fileName = fileList[position]
                val presets = libraryPresets[fileName] ?: emptyList()
                val presetNames = presets.map { it.name }
                val instAdapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, presetNames)
                instAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // A fresh adapter per file, so the preset list always matches the chosen file.
                spinnerInstr.adapter = instAdapter
                // The track's own file opens at its active preset, so Apply keeps that instrument.
                if (fileName == currentFile) spinnerInstr.setSelection(audioEngine.getActivePresetIndex(trackIndex))
                
                // Auto-update name when changing instrument
                spinnerInstr.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    // This also fires for the spinner's initial selection, so each rebuild of the
                    // preset list, including the one when the dialog opens, refills the name field
                    // with the selected preset's name.
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Guards against a position outside the list that was captured for this
                        // adapter.
                        if (position >= 0 && position < presetNames.size) {
                            inputName.setText(presetNames[position])
                        }
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        
        // Tracks are numbered from 1 for display while trackIndex counts from 0.
        AlertDialog.Builder(this)
            .setTitle("Configurar Faixa ${trackIndex + 1}")
            .setView(layout)
            .setPositiveButton("Aplicar") { _, _ ->
                // Save name
                val newName = inputName.text.toString()
                // An empty field keeps the existing label.
                if (newName.isNotEmpty()) {
                    itemBinding.textInstrumentName.text = newName
                }
                
                // Load SF2 if valid selection
                if (spinnerBank.selectedItemPosition >= 0 && spinnerBank.selectedItemPosition < fileList.size) {
                    val selectedFileName = fileList[spinnerBank.selectedItemPosition]
                    val presets = libraryPresets[selectedFileName]
                    
                    // The engine receives preset.index, the number stored on the Preset, not the
                    // spinner position; a missing map entry or an out-of-range position skips the
                    // load.
                    if (presets != null && spinnerInstr.selectedItemPosition >= 0 && spinnerInstr.selectedItemPosition < presets.size) {
                        val preset = presets[spinnerInstr.selectedItemPosition]
                        // Falls back to the preset's own name when the field was left empty.
                        loadSf2FromLibrary(trackIndex, selectedFileName, preset.index, if(newName.isEmpty()) preset.name else newName)
                    }
                }
            }
            .setNeutralButton("Limpar") { _, _ ->
                // Clear Track - restore placeholder
                itemBinding.textInstrumentName.text = "Vazio"
                // Only the label and the recorded file change here; no engine call is made, and
                // later captures save this track with no file.
                trackSf2Files[trackIndex] = null
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Every SF2 load goes through here, from the track dialog and from restoreState. A missing
     * file only shows a toast, and exceptions are caught so that a restore loop goes on to the
     * next track.
     */
    private fun loadSf2FromLibrary(trackIndex: Int, fileName: String, presetIndex: Int, instrumentName: String) {
        val file = libraryManager.getFile(fileName)
        if (!file.exists()) {
            Toast.makeText(this, "Arquivo não encontrado", Toast.LENGTH_SHORT).show()
            return
        }
        
        try {
            val result = audioEngine.loadSf2(trackIndex, file.absolutePath)
            if (result) {
                // The preset is chosen only after the engine reports that the file loaded.
                audioEngine.setPreset(trackIndex, presetIndex)
                
                val trackBinding = listOf(
                    binding.track1, binding.track2, binding.track3, binding.track4,
                    binding.track5, binding.track6, binding.track7, binding.track8
                )[trackIndex]
                
                trackBinding.textInstrumentName.text = instrumentName
                // Recorded only after a successful load, so a failed load leaves the previous file
                // name in place.
                trackSf2Files[trackIndex] = fileName
                
            } else {
                Toast.makeText(this, "Erro ao carregar (Engine)", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Erro ao carregar: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // --- Persistence Logic using Files ---

    private fun restoreLastState() {
        // Try to load from internal prefs first
        val lastState = stateManager.loadStateFromPrefs()
        // With no saved state the tracks keep the defaults set in setupTracks.
        if (lastState != null) {
            restoreState(lastState)
        }
        // If null, start empty/default
    }

    /**
     * Applies each saved track whose index is in 0..7 and ignores the rest; tracks missing from
     * the list keep their current settings. Volume is stored in MIDI's 0..127 range and mapped to
     * 0..1, so 64 becomes about 0.504.
     */
    private fun restoreState(loadedState: AppState) {
        loadedState.tracks.forEach { trackState ->
            if (trackState.index in 0..7) {
                // Update UI
                val trackBinding = listOf(
                    binding.track1, binding.track2, binding.track3, binding.track4,
                    binding.track5, binding.track6, binding.track7, binding.track8
                )[trackState.index]
                
                val volFloat = trackState.volume / 127f
                trackBinding.fader.value = volFloat
                // The engine is set directly as well, so the volume does not depend on the fader's
                // change listener.
                audioEngine.setVolume(trackState.index, volFloat)
                
                // When the value changes, the listener installed in setupTracks passes it on to
                // the engine and to the row's alpha.
                trackBinding.toggleActive.isChecked = trackState.isActive
                trackBinding.textInstrumentName.text = trackState.instrumentName
                
                // Restore SF2
                 if (!trackState.sf2FileName.isNullOrEmpty()) {
                    // A track saved without a file keeps whatever the engine already holds for it;
                    // a load also sets the label to the saved name again.
                    loadSf2FromLibrary(trackState.index, trackState.sf2FileName, trackState.presetIndex, trackState.instrumentName)
                }
            }
        }
    }

    /**
     * Any failure while capturing or writing is shown as a toast, and currentConfigUri keeps its
     * old value.
     */
    private fun saveConfigToUri(uri: Uri) {
        try {
            val state = captureCurrentState()
            stateManager.saveStateToFile(state, uri)
            currentConfigUri = uri
            Toast.makeText(this, "Salvo!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Erro ao salvar", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * A null state means the document could not be read as a configuration; the exception path
     * covers failures while reading or restoring.
     */
    private fun loadConfigFromUri(uri: Uri) {
        try {
            val state = stateManager.loadStateFromFile(uri)
            if (state != null) {
                restoreState(state)
                currentConfigUri = uri
                Toast.makeText(this, "Configuração Carregada!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Erro ao carregar", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads all eight rows plus each track's active preset from the engine. The fader's 0..1 value
     * is scaled to 0..127 and truncated, so 0.5 becomes 63. Empty tracks are saved too, with a
     * null file name.
     */
    private fun captureCurrentState(): AppState {
        val tracks = mutableListOf<TrackState>()
        val trackBindings = listOf(
            binding.track1, binding.track2, binding.track3, binding.track4,
            binding.track5, binding.track6, binding.track7, binding.track8
        )
        
        for (i in 0..7) {
            val b = trackBindings[i]
            val sf2Name = trackSf2Files[i]
            // Asked for every track, including tracks with no file loaded.
            val presetIndex = audioEngine.getActivePresetIndex(i)
            val vol = (b.fader.value * 127).toInt()
            val active = b.toggleActive.isChecked
            val instrName = b.textInstrumentName.text.toString()
            
            tracks.add(TrackState(
                index = i,
                sf2FileName = sf2Name,
                presetIndex = presetIndex,
                volume = vol,
                isActive = active,
                instrumentName = instrName
            ))
        }
        return AppState(tracks)
    }

    // ... Loading Dialog Methods ...
    private fun showLoadingDialog(msg: String) {
        // Builds the dialog once, with a progress bar as its view; repeat calls reuse it.
        if (loadingDialog == null) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Carregando")
            builder.setMessage(msg)
            // Not cancelable, so back and outside taps cannot close it while work is running.
            builder.setCancelable(false) // Block input
            val pb = ProgressBar(this)
            pb.setPadding(30, 30, 30, 30)
            builder.setView(pb)
            loadingDialog = builder.create()
        } else {
            loadingDialog?.setMessage(msg)
        }
        loadingDialog?.show()
    }

    /**
     * Dismissing keeps the instance, so the next show reuses it.
     */
    private fun hideLoadingDialog() {
        loadingDialog?.dismiss()
    }

    // --- Exit Logic ---
    private fun showExitConfirmation() {
        // Choosing "Sim" finishes the activity, which leads to onDestroy closing MIDI and stopping
        // the engine.
        AlertDialog.Builder(this)
            .setTitle("Sair")
            .setMessage("Deseja realmente sair do aplicativo?")
            .setPositiveButton("Sim") { _, _ ->
                finish()
            }
            .setNegativeButton("Não", null)
            .show()
    }

    private fun hideSystemUI() {
        // On API 30 and later the insets controller hides both bars, and a swipe shows them only
        // briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Older releases use the legacy flags; immersive sticky likewise brings the bars back
            // only temporarily after a swipe.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Each row's lambdas capture its own index, so every listener targets a fixed track from 0 to
     * 7.
     */
    private fun setupTracks() {
        val trackBindings = listOf(
            binding.track1, binding.track2, binding.track3, binding.track4,
            binding.track5, binding.track6, binding.track7, binding.track8
        )

        trackBindings.forEachIndexed { index, trackBinding ->
            // Set Track Number
            trackBinding.textTrackNumber.text = "${index + 1}"
            
            // Click Listener for Settings (Number/Name)
            val settingsListener = View.OnClickListener {
                showTrackSettingsDialog(index, trackBinding)
            }
            // Tapping either the name or the number opens the same settings dialog.
            trackBinding.textInstrumentName.setOnClickListener(settingsListener)
            trackBinding.textTrackNumber.setOnClickListener(settingsListener)


            // Setup Toggle
            trackBinding.toggleActive.setOnCheckedChangeListener { _, isChecked ->
                audioEngine.setTrackActive(index, isChecked)
                updateTrackAppearance(trackBinding, isChecked)
            }

            // Setup Fader
            trackBinding.fader.setOnValueChangeListener { value ->
                audioEngine.setVolume(index, value)
            }
            
            // Initial Engine State
            audioEngine.setTrackActive(index, trackBinding.toggleActive.isChecked)
            // Syncs the engine and the row's opacity with the toggle's starting state, before any
            // user input.
            updateTrackAppearance(trackBinding, trackBinding.toggleActive.isChecked)
        }
    }

    /**
     * Maps velocity 0..127 to a 0..100 bar, so 100 shows as 78. Each note-on posts its own reset
     * to 0 after 150 ms, and a note-off clears the bar at once. Indices outside 0..7 are ignored.
     */
    private fun updateVuMeter(trackIndex: Int, active: Boolean, velocity: Int) {
        val trackBindings = listOf(
            binding.track1, binding.track2, binding.track3, binding.track4,
            binding.track5, binding.track6, binding.track7, binding.track8
        )
        if (trackIndex in trackBindings.indices) {
            val vuMeter = trackBindings[trackIndex].vuMeter
            if (active) {
                // Flash the meter at the note velocity, then drop back to zero
                vuMeter.progress = (velocity / 127f * 100).toInt()
                vuMeter.postDelayed({ vuMeter.progress = 0 }, 150)
            } else {
                vuMeter.progress = 0
            }
        }
    }

    /**
     * Inactive tracks are drawn at half opacity.
     */
    private fun updateTrackAppearance(trackBinding: ItemTrackBinding, isActive: Boolean) {
        val alpha = if (isActive) 1.0f else 0.5f
        trackBinding.root.alpha = alpha
    }

    private fun checkPermissions() {
        // Android 13 (API 33) and later use the audio-specific media permission; older releases
        // use general external storage read.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

        // A request goes out only when the permission is not already held.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(permission)
        }
    }

    private fun setupSettingsButton() {
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    /**
     * Kept so that a later setupMidi or onDestroy can close them.
     */
    private var openMidiDevice: MidiDevice? = null
    private var openMidiPort: MidiOutputPort? = null

    /**
     * Runs on every resume. It uses the saved MIDI device if that device is present; otherwise it
     * picks the first device and saves its id. A device that is already open is left alone; any
     * other open device is closed before the target is opened asynchronously.
     */
    private fun setupMidi() {
        val prefs = getSharedPreferences("PlayerSf2Prefs", MODE_PRIVATE)
        var savedId = prefs.getInt("midi_device_id", -1)

        val midiManager = getSystemService(Context.MIDI_SERVICE) as MidiManager
        val devices = midiManager.devices

        // Auto-Select Logic
        if (devices.isEmpty()) {
             // With no MIDI devices, the saved id and any open device are left as they are.
             return
        }

        // A saved id counts only if that device is in the current list.
        val isOtgConnected = savedId != -1 && devices.any { it.id == savedId }
        
        if (!isOtgConnected) {
             val firstDevice = devices[0]
             savedId = firstDevice.id
             prefs.edit().putInt("midi_device_id", savedId).apply()
             runOnUiThread {
                Toast.makeText(this, "Auto-Connecting MIDI: ${firstDevice.properties.getString(MidiDeviceInfo.PROPERTY_NAME)}", Toast.LENGTH_SHORT).show()
             }
        }
        
        // Open Device
        val targetInfo = devices.find { it.id == savedId }
        if (targetInfo != null) {
             // Reopening is skipped if the same device is still open. Otherwise any previously
             // opened device and its port are closed before the new one opens.
             if (openMidiDevice?.info?.id == savedId) return // Already open
             openMidiPort?.close()
             openMidiDevice?.close()
             
             // With a null Handler the thread for this callback is unspecified; the toast below is
             // posted through runOnUiThread.
             midiManager.openDevice(targetInfo, { device ->
                 if (device != null) {
                     openMidiDevice = device
                     // Output port 0 is the device's first output, which delivers the messages it
                     // sends to the app.
                     val port = device.openOutputPort(0)
                     if (port != null) {
                         openMidiPort = port
                         // Create Receiver
                         val receiver = Sf2MidiReceiver(audioEngine)
                         midiReceiver = receiver
                         port.connect(receiver)
                         
                         runOnUiThread {
                             Toast.makeText(this, "MIDI Ready", Toast.LENGTH_SHORT).show()
                         }
                     }
                 }
             }, null)
        }
    }
    /**
     * An id of -1 means no preference, and the engine is left on its default output. A saved
     * device that has gone is dropped from preferences, so the next resume starts from the
     * default.
     */
    private fun setupAudioOutput() {
        val prefs = getSharedPreferences("PlayerSf2Prefs", MODE_PRIVATE)
        val savedId = prefs.getInt("audio_device_id", -1)
        Log.i("MainActivity", "Restoring Audio Device ID: $savedId")
        
        if (savedId == -1) return // Default
        
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val targetDevice = devices.find { it.id == savedId }
        
        if (targetDevice != null) {
            Log.i("MainActivity", "Found Device: ${targetDevice.productName}. Routing...")
            audioEngine.setPreferredOutputDevice(targetDevice)
        } else {
            Log.w("MainActivity", "Saved Audio Device ID $savedId NOT FOUND. Resetting to Default.")
            // Device not found, reset pref to default
            prefs.edit().remove("audio_device_id").apply()
            Toast.makeText(this, "Audio Device Missing - Reset to Default", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Both run on every return to the foreground, so devices that were connected or chosen while
     * away are picked up.
     */
    override fun onResume() {
        super.onResume()
        setupMidi()
        setupAudioOutput()
    }

    /**
     * The port is closed before its device, and the engine is stopped last.
     */
    override fun onDestroy() {
        super.onDestroy()
        openMidiPort?.close()
        openMidiDevice?.close()
        audioEngine.stop()
    }
    /**
     * An empty name saves nothing, and ".json" is appended when missing, so "MySetup" becomes
     * "MySetup.json".
     */
    private fun showSaveConfigDialog() {
        val input = EditText(this)
        input.hint = "Filename (e.g. MySetup)"
        
        AlertDialog.Builder(this)
            .setTitle("Save Configuration")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val filename = input.text.toString()
                if (filename.isNotEmpty()) {
                     val finalName = if (filename.endsWith(".json")) filename else "$filename.json"
                     saveConfigToInternal(finalName)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showLoadConfigDialog() {
        // Returns silently when the app's external files directory is unavailable.
        val dir = getExternalFilesDir("Saves") ?: return
        if (!dir.exists()) dir.mkdirs()
        
        // listFiles gives null on failure, which is treated as an empty folder.
        val files = dir.listFiles { _, name -> name.endsWith(".json") } ?: emptyArray()
        val names = files.map { it.name }.toTypedArray()
        
        if (names.isEmpty()) {
            Toast.makeText(this, "No saved configurations found", Toast.LENGTH_SHORT).show()
            return
        }
        
        AlertDialog.Builder(this)
            .setTitle("Load Configuration")
            .setItems(names) { _, which ->
                val file = files[which]
                loadConfigFromInternal(file)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Writes into the app's external "Saves" folder, the same folder showLoadConfigDialog lists.
     */
    private fun saveConfigToInternal(filename: String) {
        val dir = getExternalFilesDir("Saves") ?: return
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, filename)
        try {
            val state = captureCurrentState()
            stateManager.saveStateToInternalFile(state, file)
            Toast.makeText(this, "Saved to ${file.name}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
             Toast.makeText(this, "Error saving: ${e.message}", Toast.LENGTH_SHORT).show()
             e.printStackTrace()
        }
    }

    /**
     * Unlike loadConfigFromUri, this leaves currentConfigUri unchanged; a null state and an
     * exception each end in a toast.
     */
    private fun loadConfigFromInternal(file: File) {
        try {
            val state = stateManager.loadStateFromInternalFile(file)
            if (state != null) {
                restoreState(state)
                Toast.makeText(this, "Loaded ${file.name}", Toast.LENGTH_SHORT).show()
            } else {
                 Toast.makeText(this, "Error loading file", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
