/*
 * Turns a sleep-timer state and a reason into a JSONObject with the keys active, deadlineAt,
 * remainingMs, minutes and reason.
 */
package com.lanrelor.exoplayerradio;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public abstract class StatusJsonWriter {

   public static final JSONObject toJson(SleepTimer.State state, String reason) {
      Intrinsics.checkNotNullParameter(state, "s");
      Intrinsics.checkNotNullParameter(reason, "reason");
      try {
         // Any Throwable from building the object reaches the caller unchanged, so callers need no
         // throws clause.
         JSONObject object = (new JSONObject()).put("active", state.isActive()).put("deadlineAt", state.getDeadlineAt()).put("remainingMs", state.getRemainingMs()).put("minutes", state.getMinutes()).put("reason", reason);
         Intrinsics.checkNotNullExpressionValue(object, "put(...)");
         return object;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions such as JSONException without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
