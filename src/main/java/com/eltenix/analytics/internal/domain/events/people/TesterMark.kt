/*
 * Records a tester marking for a session and encodes it as a flat JSON object tagged with the code
 * tstr.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

internal  data class TesterMark(val sessionId:Long, val level:Int, val tester:Boolean):IEncodable{
    override val code:String="tstr"
    /**
     * Set at construction and declared outside the constructor, so equals and hashCode ignore it
     * and copy takes a fresh time.
     */
    val timestamp=System.currentTimeMillis()
    override fun getJson(): String {
        val all=JSONObject()
        all.accumulate("code", code)
        all.accumulate("timestamp",timestamp)
        all.accumulate("sessionId",sessionId)
        all.accumulate("level",level)
        all.accumulate("tester",tester)
        return all.toString()
    }
    override fun toString(): String {
        return StringBuffer()
            .append("\n")
            .append("\t code: $code\n")
            .append("\t timestamp: $timestamp\n")
            .append("\t sessionId: $sessionId\n")
            .append("\t level: $level\n")
            .append("\t tester: $tester\n")
            .toString()
    }
}
