package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.dalvotra.app.R
import com.dalvotra.app.data.cnid.CnIdVoting
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.data.mrz.MrzParser
import com.dalvotra.app.domain.RegistrationParts
import com.dalvotra.app.domain.RegistrationResume
import com.dalvotra.app.domain.RegistrationWriteGate
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.ui.AppLanguages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The wizard of a driver who is not registered yet. It opens at the step the saved row names
 * ([RegistrationResume]) and remembers every step it reaches.
 */
@Composable
fun RegistrationFlow(repository: Repository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val form = remember { mutableStateOf(DriverRegistrationEntity()) }
    // The write-gate generation this form belongs to; a rebind makes its late writes void.
    val formGen = remember { mutableStateOf(RegistrationWriteGate.generation) }
    val step = remember { mutableStateOf<Step>(Step.Language) }
    val loaded = remember { mutableStateOf(false) }
    val repositoryState = remember { mutableStateOf<Repository?>(repository) }
    val suspectFields = remember { mutableStateOf(emptyList<MrzParser.Suspect>()) }
    val scanMessage = remember { mutableStateOf<String?>(null) }
    val entryError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // True while one photo is taken again from Review; the capture then returns to Review.
    val retaking = remember { mutableStateOf(false) }
    val manualPick = remember { mutableStateOf(false) }
    val cnIdVoting = remember { CnIdVoting() }

    LaunchedEffect(Unit) {
        val saved = repository.getRegistration()
        if (saved != null) form.value = saved
        step.value = stepNamed(RegistrationResume.stepName(saved?.status, saved?.step))
        loaded.value = true
    }
    LaunchedEffect(step.value, loaded.value) {
        if (!loaded.value) return@LaunchedEffect
        val name = step.value.toString()
        form.value = form.value.copy(step = name)
        repository.rememberStep(name)
    }
    if (!loaded.value) return

    val go: (Step) -> Unit = { step.value = it }
    val pickLanguage: (String) -> Unit = { code ->
        persistForm(scope, form, formGen, repository, form.value.copy(language = code))
        if (code != AppLanguages.current()) AppLanguages.apply(code)
    }
    // The row is saved at the next step: a new language recreates the screen, which resumes there.
    val chooseLanguage: (String) -> Unit = { code ->
        form.value = form.value.copy(step = Step.JoinCode.toString())
        go(Step.JoinCode)
        pickLanguage(code)
    }
    when (step.value) {
        Step.Language -> ListStep(
            content = {},
            entity = form.value,
            text = registrationString(context, R.string.reg_choose_language),
            items = AppLanguages.ALL.map { it.first },
            onSelect = chooseLanguage,
            onBack = null,
            onNext = { go(Step.JoinCode) },
            onDone = { chooseLanguage(AppLanguages.current()) },
        )
        Step.JoinCode -> JoinCodeStep(
            repository = repository,
            entity = form.value,
            onBack = { go(Step.Language) },
            onNext = { go(Step.Phones) },
            onSelect = pickLanguage,
            onRebound = { status ->
                scope.launch {
                    // The rebind raised the generation: the form now belongs to the new one.
                    formGen.value = RegistrationWriteGate.generation
                    repository.getRegistration()?.let { form.value = it }
                    step.value = stepNamed(RegistrationResume.stepName(status, form.value.step))
                }
            },
        )
        Step.Phones -> PhonesStep(
            form = form,
            onBack = { go(Step.JoinCode) },
            onNext = { persistForm(scope, form, formGen, repository, form.value); go(Step.DocType) },
            onSelect = pickLanguage,
        )
        Step.DocType -> DocTypeStep(
            scope, repository, scanMessage, suspectFields, step, manualPick, form, formGen, context,
            onCapture = { docKind ->
                retaking.value = false
                persistForm(scope, form, formGen, repository, form.value.withDocument(docKind))
                go(Step.DocCamera)
            },
            onSelect = pickLanguage,
        )
        Step.DocCamera, Step.DocBack -> DocumentStep(
            scanMessage, scope, busy, repository, form, formGen, context, entryError, retaking, step,
            suspectFields, cnIdVoting,
        )
        Step.Fields -> FieldsStep(
            form = form,
            suspectFields = suspectFields.value,
            scanMessage = scanMessage.value,
            entryError = entryError,
            onBack = {
                go(if (RegistrationParts.docPhotosSkipped(form.value)) Step.DocType else Step.DocCamera)
            },
            onNext = {
                persistForm(scope, form, formGen, repository, form.value)
                go(if (form.value.selfiePhotoPath.isBlank()) Step.SelfieCamera else Step.Review)
            },
            onSelect = pickLanguage,
        )
        Step.SelfieCamera -> SelfieStep(
            context, scope, busy, form, formGen, repository, entryError, retaking, step, onSelect = pickLanguage,
        )
        Step.Review -> ReviewStep(
            repository, form, formGen, scope, busy, retaking, step, context, onSelect = pickLanguage,
        )
        Step.Pending -> PendingStep(
            repository = repository,
            onAction = { summaryAction ->
                RegistrationFlowAction(
                    summaryAction, form, formGen, scope, repositoryState, repository, suspectFields, entryError, step,
                )
            },
        )
    }
}

/** The step a saved name stands for; an unknown name starts over. */
private fun stepNamed(name: String): Step = listOf(
    Step.Language, Step.JoinCode, Step.Phones, Step.DocType, Step.DocCamera, Step.DocBack,
    Step.Fields, Step.SelfieCamera, Step.Review, Step.Pending,
).firstOrNull { it.toString() == name } ?: Step.Language

/** A document kind chosen anew drops what was read or shot of the former one. */
private fun DriverRegistrationEntity.withDocument(docKind: String): DriverRegistrationEntity =
    if (docKind == this.docKind) this else copy(
        docKind = docKind, docNumber = "", docCountry = "", docExpiresOn = "", personalNumber = "",
        licenseCategories = "", passportPhotoPath = "", passportUploaded = false,
        docBackPhotoPath = "", docBackUploaded = false,
    )

/**
 * The summary's action: "edit" puts a decided registration back into a draft at Fields, under
 * the generation of that moment; any other action asks the server for the status now.
 */
internal fun handleRegistrationFlowAction(
    summaryAction: String,
    form: MutableState<DriverRegistrationEntity>,
    formGen: MutableState<Long>,
    scope: CoroutineScope,
    repositoryState: MutableState<Repository?>,
    repo: Repository,
    suspectFields: MutableState<List<MrzParser.Suspect>>,
    entryError: MutableState<String?>,
    step: MutableState<Step>,
) {
    val repository = repositoryState.value ?: repo
    scope.launch {
        if (summaryAction != "edit") {
            repository.refreshRegistrationStatus("screen")
            return@launch
        }
        startRepositoryEditing(repository)
        formGen.value = RegistrationWriteGate.generation
        repository.getRegistration()?.let { form.value = it }
        suspectFields.value = emptyList()
        entryError.value = null
        step.value = Step.Fields
    }
}

/** Shows [base] at once and saves it under the form's generation. */
internal fun persistForm(
    scope: CoroutineScope,
    form: MutableState<DriverRegistrationEntity>,
    formGen: MutableState<Long>,
    repo: Repository,
    base: DriverRegistrationEntity,
): Job {
    val entity = base.copy(updatedAt = System.currentTimeMillis())
    form.value = entity
    return scope.launch { repo.saveRegistration(entity, formGen.value) }
}

/** The passport fields as the machine-readable zone gives them. */
internal fun applyMrz(form: DriverRegistrationEntity, result: MrzParser.Result): DriverRegistrationEntity =
    form.copy(
        docKind = "passport",
        surname = result.surname,
        givenNames = result.givenNames,
        docNumber = result.documentNumber.value,
        docCountry = result.issuingState,
        birthDate = result.birthDate.value,
        sex = result.sex.takeIf { it == "M" || it == "F" } ?: "",
        docExpiresOn = result.expiryDate.value,
        personalNumber = result.personalNumber?.value ?: "",
        filledFrom = "mrz",
    )

/** A document kind chosen for manual entry without a photo of it: straight to Fields. */
internal fun manualDocument(
    form: MutableState<DriverRegistrationEntity>,
    scope: CoroutineScope,
    formGen: MutableState<Long>,
    repository: Repository,
    scanMessage: MutableState<String?>,
    suspectFields: MutableState<List<MrzParser.Suspect>>,
    step: MutableState<Step>,
    docKind: String,
) {
    persistForm(
        scope, form, formGen, repository,
        form.value.withDocument(docKind).copy(filledFrom = "manual", passportPhotoPath = "", docBackPhotoPath = ""),
    )
    scanMessage.value = null
    suspectFields.value = emptyList()
    step.value = Step.Fields
}

/** A registration string in the app's language. */
internal fun registrationString(context: Context, id: Int): String = context.getString(id)

/** A string without format arguments through a step's resolver. */
internal inline fun <reified A> stepText(getString: (Int, Array<A>) -> String, id: Int): String =
    getString(id, emptyArray())
