/*
 * Maps one row of a level-resource table to an object and back. init builds an instance from a
 * SelectRecords row whose columns are listed in columnsTypes. toList turns the fields into named
 * EventParam values, and updateData merges incoming parameters into name and amount through that
 * list. The numeric type column becomes a LevelResourceType through fromLong, so it must hold 0, 1
 * or 2. Equality and hashing compare all five fields, idKey included.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

data class LevelResource(
    override var idKey: Long = -1L,
    override var userId: Long = -1L,
    val type: LevelResourceType,
    var name: String,
    var amount: Long
) : DbModel(), IDeleteByUserId {

    companion object {
        /**
         * Column names here must match the keys init reads and toList writes; _id appears only
         * here and in init, because toList leaves idKey out.
         */
        val columnsTypes: List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("type", ColumnTypeLong),
            SelectParameter("name", ColumnTypeString),
            SelectParameter("amount", ColumnTypeLong)
        )

        /**
         * Each value is cast to the SqlValue subtype its column declares, so a value of another
         * subtype throws ClassCastException, and a type code with no enum match throws from
         * fromLong.
         */
        fun init(records: SelectRecords): DbModel {
            return LevelResource(
                idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
                userId = (records.getEventValue("userId") as SqlValue.Long).aLong,
                type = LevelResourceType.fromLong((records.getEventValue("type") as SqlValue.Long).aLong),
                name = (records.getEventValue("name") as SqlValue.String).string,
                amount = (records.getEventValue("amount") as SqlValue.Long).aLong,
            )
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    override fun updateData(eventParams: List<EventParam>) {
        // Works on a fresh list from toList, so changes reach this object only through the two
        // read-backs below.
        val dbParams = this.toList()

        // Copy over only values that differ for parameters with a matching name
        eventParams.forEach { newParam ->
            val exist = dbParams.find { it.name == newParam.name && it.value != newParam.value }
            exist?.let {
                exist.value = newParam.value
            }
        }

        // Only name and amount are read back, so an incoming userId or type changes the list but
        // not this object. For example, eventParams [name="gold"] on an object named "coins" sets
        // name to "gold" and leaves amount unchanged.
        dbParams.containsName("name")?.let { param ->
            name = (param.value as SqlValue.String).string
        }

        dbParams.containsName("amount")?.let { param ->
            amount = (param.value as SqlValue.Long).aLong
        }
    }

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("type", SqlValue.Long(type.value)),
            EventParam("name", SqlValue.String(name)),
            EventParam("amount", SqlValue.Long(amount)),
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelResource) return false

        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (amount != other.amount) return false

        return true
    }

    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        return result
    }

    override fun toString(): String {
        var info = "\t\t \n"
        info += "\tuserId:${userId}\n"
        info += "\ttype:${type}\n"
        info += "\tname:${name}\n"
        info += "\tamount:${amount}"
        return info
    }
}
