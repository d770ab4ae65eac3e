/*
 * Holds five reusable composable lambdas for the areas search screen: a centred 14 sp search hint,
 * a search icon, a divider used as a lazy list item, and text labels for a claim button and a
 * cancel button. Each lambda is built once into a static field when the class loads, and its
 * getter hands back that same instance, so every caller shares it. Every body follows the same
 * order. It asks the composer whether it must run and otherwise skips to the group end. It starts
 * a trace event if tracing is on, emits its content, and then closes the trace event under the
 * same check.
 */
package com.lorvinex.smartexp.device.areas;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.DividerKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.res.ColorResources_androidKt;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.style.TextAlign;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;

import com.lorvinex.smartexp.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$ComposablesKt {
    /**
     * Single shared instance through which callers reach the getters, while the lambdas themselves
     * live in static fields.
     */
    public static final ComposableSingletons$ComposablesKt INSTANCE = new ComposableSingletons$ComposablesKt();

    // Centered search hint text
    private static Function2<Composer, Integer, Unit> searchHint = (Function2) ComposableLambdaKt.composableLambdaInstance(
        -1775658481,
        false,
        (Function2<Composer, Integer, Unit>) (composer, changedBoxed) -> {
            // The change flags arrive boxed as an Integer and are unboxed once, then reused by the
            // skip check and the trace call.
            int changed = (int) changedBoxed;
            ComposerKt.sourceInformation(composer, "C133@5724L41,132@5691L180:Composables.kt#t5ruqj");
            // When shouldExecute returns false, skipToGroupEnd keeps whatever the previous run
            // emitted, and the body returns before emitting anything new.
            if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            }
            // Tracing calls run only while a trace is being recorded. The end call uses the same
            // check, so each start has a matching end.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1775658481,
                    changed,
                    -1,
                    "com.lorvinex.smartexp.device.areas.ComposableSingletons$ComposablesKt.lambda$-1775658481.<anonymous> (Composables.kt:132)"
                );
            }
            // The hint text is looked up from string resources through the composer on each run,
            // not stored in the lambda.
            String hint = StringResources_androidKt.stringResource(R.string.area_search_hint, composer, 6);
            // Centre alignment and the 14 sp size are the only styling this hint sets, which sets
            // it apart from the plain button labels below.
            int center = TextAlign.Companion.getCenter_e0LSkKk();
            TextKt.Text_Nvy7gAk(
                hint,
                null,
                0L,
                null,
                TextUnitKt.getSp(14),
                null,
                null,
                null,
                0L,
                null,
                TextAlign.box_impl(center),
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                24576,
                0,
                261102
            );
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return Unit.INSTANCE;
        }
    );

    /**
     * Returns the same hint lambda on every call.
     */
    public final Function2<Composer, Integer, Unit> getLambda$_1775658481$app_reconeyezRelease() {
        return searchHint;
    }

    // Claim button label
    private static Function3<RowScope, Composer, Integer, Unit> claimLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(
        258316513,
        false,
        (Function3<RowScope, Composer, Integer, Unit>) (buttonScope, composer, changedBoxed) -> {
            // This label runs with a RowScope receiver, and its skip check tests the flags against
            // 0x11 and 16 rather than 3 and 2, because the flags here also cover that receiver.
            int changed = (int) changedBoxed;
            ComposerKt.sourceInformation(composer, "C222@9537L35,222@9532L41:Composables.kt#t5ruqj");
            if (!composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    258316513,
                    changed,
                    -1,
                    "com.lorvinex.smartexp.device.areas.ComposableSingletons$ComposablesKt.lambda$258316513.<anonymous> (Composables.kt:222)"
                );
            }
            // Plain label text from the claim string resource, with no size or alignment of its
            // own, unlike the search hint.
            TextKt.Text_Nvy7gAk(
                StringResources_androidKt.stringResource(R.string.area_claim, composer, 6),
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                262142
            );
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return Unit.INSTANCE;
        }
    );

    /**
     * Returns the single claim label lambda that all callers share.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$258316513$app_reconeyezRelease() {
        return claimLabel;
    }

    // Search icon
    private static Function2<Composer, Integer, Unit> searchIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(
        2034363566,
        false,
        (Function2<Composer, Integer, Unit>) (composer, changedBoxed) -> {
            int changed = (int) changedBoxed;
            ComposerKt.sourceInformation(composer, "C140@5967L49,139@5931L148:Composables.kt#t5ruqj");
            // The skip check has the same shape as the hint's, since this lambda also takes no
            // receiver.
            if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    2034363566,
                    changed,
                    -1,
                    "com.lorvinex.smartexp.device.areas.ComposableSingletons$ComposablesKt.lambda$2034363566.<anonymous> (Composables.kt:139)"
                );
            }
            // The search icon is painted from a drawable resource, which is looked up through the
            // composer each time the body runs.
            IconKt.Icon_ww6aTOc_3(PainterResources_androidKt.painterResource(R.drawable.ic_search_normal_24dp, composer, 6), "", null, 0L, composer, Painter.$stable | 0x30, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return Unit.INSTANCE;
        }
    );

    /**
     * Returns the single search icon lambda.
     */
    public final Function2<Composer, Integer, Unit> getLambda$2034363566$app_reconeyezRelease() {
        return searchIcon;
    }

    // Divider below the search bar
    private static Function3<LazyItemScope, Composer, Integer, Unit> searchDivider = (Function3) ComposableLambdaKt.composableLambdaInstance(
        -1384631353,
        false,
        (Function3<LazyItemScope, Composer, Integer, Unit>) (itemScope, composer, changedBoxed) -> {
            // This lambda is meant to be emitted as a lazy list item, so its receiver is a
            // LazyItemScope and its skip check uses the same receiver mask as the button labels.
            int changed = (int) changedBoxed;
            ComposerKt.sourceInformation(composer, "C363@14327L45,359@14150L237:Composables.kt#t5ruqj");
            if (!composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1384631353, changed, -1, "com.lorvinex.smartexp.device.areas.ComposableSingletons$ComposablesKt.lambda$-1384631353.<anonymous> (Composables.kt:359)");
            }
            // The divider is a 2 dp line in gray with its alpha set to 0.14. It is drawn over the
            // areas search bar colour resource, so the bar colour shows behind the faint line and
            // the divider blends into the bar.
            float thickness = Dp.constructor_impl(2);
            long color = Color.copy_wmQWz5c$default(Color.Companion.getGray_0d7_KjU(), 0.14F, 0.0F, 0.0F, 0.0F, 14, null);
            DividerKt.HorizontalDivider_9IZ8Weo(BackgroundKt.background_bw27NRU$default((Modifier) Modifier.Companion_2, ColorResources_androidKt.colorResource(R.color.color_bar_areas_search, composer, 6), null, 2, null), thickness, color, composer, 432, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return Unit.INSTANCE;
        }
    );

    /**
     * Returns the single divider lambda.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_1384631353$app_reconeyezRelease() {
        return searchDivider;
    }

    // Cancel button label
    private static Function3<RowScope, Composer, Integer, Unit> cancelLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(
        -1401569490,
        false,
        (Function3<RowScope, Composer, Integer, Unit>) (buttonScope, composer, changedBoxed) -> {
            // The cancel label mirrors the claim label step for step, including the RowScope
            // receiver and its skip mask.
            int changed = (int) changedBoxed;
            ComposerKt.sourceInformation(composer, "C213@9128L36,213@9123L42:Composables.kt#t5ruqj");
            if (!composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1401569490, changed, -1, "com.lorvinex.smartexp.device.areas.ComposableSingletons$ComposablesKt.lambda$-1401569490.<anonymous> (Composables.kt:213)");
            }
            // The only difference from the claim label is the string resource, so a styling change
            // to one button label has to be repeated here to keep the pair alike.
            TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(R.string.area_cancel, composer, 6), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return Unit.INSTANCE;
        }
    );

    /**
     * Returns the single cancel label lambda, which every caller shares like the other four.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1401569490$app_reconeyezRelease() {
        return cancelLabel;
    }
}
