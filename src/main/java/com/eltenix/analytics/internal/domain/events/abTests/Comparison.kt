/*
 * Holds one condition's operator and operands and decides whether an observed value passes.
 * fromJson and toJson convert it to and from the JSON kept in the conditions column. isSatisfied
 * uses isEqual for eq, neq, in and nin, and compare for the ordering operators.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import org.json.JSONArray
import org.json.JSONObject

/**
 * What a condition compares its value with: an operator and its operands. eq, neq and the
 * ordering operators gt, gte, lt and lte take the first operand; in and nin take all of them.
 * Numbers compare by value whatever their type, so 5 equals 5.0; the ordering operators compare
 * numbers only.
 */
data class Comparison(
    val operator: String,
    val values: List<Any>
) {
    /**
     * {"operator": operator, "values": [operands]}, the form fromJson reads.
     */
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(OPERATOR, operator)
        val jsonArray = JSONArray()
        for (value in values)
            jsonArray.put(value)
        jsonObject.put(VALUES, jsonArray)
        return jsonObject
    }

    /**
     * Whether value passes this comparison. A null value, a missing operand or an unknown operator
     * never passes; nin passes a value equal to none of the operands.
     */
    fun isSatisfied(value: Any?): Boolean {
        if (value == null) return false
        // in and nin also need at least one operand, so nin with an empty values list returns
        // false even though no operand equals the value.
        val first = values.firstOrNull() ?: return false
        return when (operator) {
            EQ -> isEqual(value, first)
            NEQ -> !isEqual(value, first)
            // Example: gt with values [10] and value 12 compares 12.0 with 10.0, gets a positive
            // result and passes. The value "12" is a string, so compare gives null and the test
            // fails.
            GT -> compare(value, first)?.let { it > 0 } ?: false
            GTE -> compare(value, first)?.let { it >= 0 } ?: false
            LT -> compare(value, first)?.let { it < 0 } ?: false
            LTE -> compare(value, first)?.let { it <= 0 } ?: false
            IN -> values.any { isEqual(value, it) }
            NIN -> values.none { isEqual(value, it) }
            else -> false
        }
    }

    /**
     * Values that are not numbers use equals, so "US" and "us" differ, and the number 1 never
     * equals the string "1".
     */
    private fun isEqual(value: Any, operand: Any): Boolean = when {
        value is Number && operand is Number -> value.toDouble() == operand.toDouble()
        else -> value == operand
    }

    /**
     * Null when either side is not a number.
     */
    private fun compare(value: Any, operand: Any): Int? = when {
        value is Number && operand is Number -> value.toDouble().compareTo(operand.toDouble())
        else -> null
    }

    companion object {
        private const val OPERATOR = "operator"
        private const val VALUES = "values"

        private const val EQ = "eq"
        private const val NEQ = "neq"
        private const val GT = "gt"
        private const val GTE = "gte"
        private const val LT = "lt"
        private const val LTE = "lte"
        private const val IN = "in"
        private const val NIN = "nin"

        /**
         * Reads the form toJson writes; JSON nulls among the operands are left out. Throws
         * JSONException when the operator or the operands are missing.
         */
        fun fromJson(json: JSONObject): Comparison {
            val jsonArray = json.getJSONArray(VALUES)
            val values = mutableListOf<Any>()
            for (index in 0 until jsonArray.length()) {
                val value = jsonArray.get(index)
                // get returns JSONObject.NULL, not a Kotlin null, for a JSON null, so the check
                // compares against that sentinel.
                if (value != JSONObject.NULL) values.add(value)
            }
            // values is read before operator, so a record missing both fails on values.
            return Comparison(json.getString(OPERATOR), values)
        }
    }
}
