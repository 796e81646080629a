/*
 * Keeps the active user's card as parameters in JSON plus a JSON array of changed keys. Every edit
 * goes through change, which applies it to the parsed parameters, adds the edited keys to
 * changedKeys, saves the card and fires the listeners. generatePeopleEvent later sends the changed
 * keys in a People event and resets them. Each call looks the card up again for the active user.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.PeopleCardModel
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterEmpty
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.TesterMark
import com.eltenix.analytics.internal.domain.events.people.fromJson
import com.eltenix.analytics.internal.domain.events.people.getChangedKeys
import com.eltenix.analytics.internal.domain.events.people.json
import com.eltenix.analytics.internal.domain.events.people.toDouble
import com.eltenix.analytics.internal.domain.events.people.toLong
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.storage.save
import org.json.JSONArray

/**
 * The people card of the active user, one peopleCards row per user. A removed key stays in
 * changedKeys and is sent as null, so the backend drops it too. "cleared" marks a card cleared and
 * not filled since: the first value set into it fires onFilledCustomParams.
 */
internal class PeopleService(
    private val stateManager: IStateManager,
    private val userService: IUserService,
    private val activityService: IActivityService,
    private val peopleRepository: IRepository,
    private val eventsService: IEventsService
) : IPeopleService {

    private var onClearedCard: (() -> Unit)? = null
    /**
     * Runs from change on the edit that first refills a cleared card.
     */
    private var onFilledCustomParams: (() -> Unit)? = null
    private var onCardChanged: (() -> Unit)? = null

    /**
     * The cheater key is stored like any Boolean (see addPeopleParameterCheater); the tester key
     * also queues a TesterMark.
     */
    override fun setValue(key: String, value: PeopleParameter) {
        change { params ->
            params[key] = value
            listOf(key)
        }
        // Checked after the card is saved; a tester key with a non-Boolean value is stored but
        // queues nothing.
        if (key == PeopleReservedKeys.Tester.value && value is PeopleParameterBoolean) {
            activityService.sessionId?.also { eventsService.addEvent(TesterMark(it, userService.userLevel, value.value)) }
        }
    }

    /**
     * A missing or non-numeric stored value counts as 0. The sum is a Double when either side is
     * one, else a Long. A non-numeric value or a sum JSON cannot hold is refused.
     */
    override fun increment(key: String, value: PeopleParameter) {
        if (value !is PeopleParameterLong && value !is PeopleParameterDouble) {
            Logger.error("The value of [$key] to increment by is not a number!")
            return
        }
        val old = getValue(key) ?: PeopleParameterLong(0)
        // Examples: Long 5 + Long 3 gives Long 8; Long 5 + Double 0.5 gives Double 5.5.
        val sum = if (old is PeopleParameterDouble || value is PeopleParameterDouble) {
            PeopleParameterDouble(old.toDouble().value + value.toDouble().value)
        } else {
            PeopleParameterLong(old.toLong().value + value.toLong().value)
        }
        // Only the Double branch is checked: 1e308 + 1e308 is Infinity and is refused, leaving the
        // stored value as it was.
        if (sum is PeopleParameterDouble && !sum.value.isFinite()) {
            Logger.error("The value of [$key] after the increment is not a finite number!")
            return
        }
        change { params ->
            params[key] = sum
            listOf(key)
        }
    }

    /**
     * Every key passed counts as changed, even one the card never had, so each is sent as null.
     */
    override fun unset(keys: List<String>) {
        change { params ->
            keys.forEach { params.remove(it) }
            keys
        }
    }

    override fun getValue(key: String): PeopleParameter? = fromJson(activeCard().json)[key]

    /**
     * Every key of the card is sent as null by the people event onClearedCard's action generates.
     */
    override fun clearCard() {
        // Every key present before the clear is returned, so each joins changedKeys.
        change(clear = true) { params ->
            params.keys.toList().also { params.clear() }
        }
        onClearedCard?.invoke()
    }

    /**
     * The changed keys whose value is gone read as PeopleParameterEmpty (null when sent).
     */
    override fun getParameters(all: Boolean): Map<String, PeopleParameter> = parameters(activeCard(), all)

    /**
     * Needs a session; the changes wait for the next event otherwise. all adds the whole card to the
     * changes and makes the event even when both are empty; otherwise only changes make one.
     */
    override fun generatePeopleEvent(all: Boolean) {
        // Returning here leaves changedKeys intact, so the changes go out with a later call; the
        // same holds when the "pl" code is excluded.
        val sessionId = activityService.sessionId ?: return
        if (Validator.isExcluded("pl", null)) return
        val card = activeCard()
        // The full card's values win in the merge, and a removed key keeps its empty marker
        // because the full card has no entry for it.
        val params = parameters(card, false) + (if (all) parameters(card, true) else emptyMap())
        // Example: all = false with no changes makes no event; all = true with an empty card and
        // no changes still sends one.
        if (!all && params.isEmpty()) return
        eventsService.addEvent(People(userService.userLevel, sessionId, params, userService.inProgressData))
        // Reset only after the event is queued; updated goes back to false, the opposite of what
        // change sets.
        card.changedKeys = ""
        card.updated = false
        peopleRepository.save(card)
    }

    override fun removeInactiveUsers(users: List<User>) {
        peopleRepository.deleteByUserIds(users.map { it.idKey })
    }

    override fun setOnClearedCard(action: () -> Unit) {
        onClearedCard = action
    }

    override fun setOnFilledCustomParams(action: () -> Unit) {
        onFilledCustomParams = action
    }

    override fun setPeopleCardIsChanged(action: () -> Unit) {
        onCardChanged = action
    }

    /**
     * Applies block to the card's parameters (it returns the changed keys), stores the card and
     * tells the listeners.
     */
    private fun change(clear: Boolean = false, block: (MutableMap<String, PeopleParameter>) -> List<String>) {
        val card = activeCard()
        val params = fromJson(card.json)
        val changed = getChangedKeys(card.changedKeys)
        // Pending keys are kept and duplicates are skipped: setting a, then b, then a again leaves
        // [a, b] until generatePeopleEvent resets the list.
        block(params).forEach { if (it !in changed) changed.add(it) }
        // Computed before cleared is rewritten. It is true only for a non-clearing edit on a
        // cleared card that leaves some parameter, e.g. setValue after clearCard; an unset that
        // leaves the card empty keeps it cleared.
        val filled = !clear && card.cleared && params.isNotEmpty()
        card.json = params.json()
        card.changedKeys = JSONArray(changed).toString()
        card.updated = true
        card.cleared = clear || (card.cleared && !filled)
        // The card is saved before any listener runs, so a listener that reads the card sees the
        // change.
        peopleRepository.save(card)
        onCardChanged?.invoke()
        if (filled) onFilledCustomParams?.invoke()
    }

    private fun parameters(card: PeopleCardModel, all: Boolean): Map<String, PeopleParameter> {
        val params = fromJson(card.json)
        if (all) return params
        // Example: changedKeys [a, b] with only a in the card gives {a: its value, b:
        // PeopleParameterEmpty}.
        return getChangedKeys(card.changedKeys).associateWith { params[it] ?: PeopleParameterEmpty() }
    }

    /**
     * The first row for the active user's row id wins; a user without one gets a new card object
     * for that id.
     */
    private fun activeCard(): PeopleCardModel {
        val userId = stateManager.activeUser.idKey
        return peopleRepository.getAll(PeopleCardModel.columnsTypes, listOf(EventParam("userId", SqlValue.Long(userId))))
            .filterIsInstance<PeopleCardModel>().firstOrNull() ?: PeopleCardModel(userId = userId)
    }
}
