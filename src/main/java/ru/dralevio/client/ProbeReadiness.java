/*
 * Maps probe results to an attempt outcome. Without upstream and OK DNS the outcome is FAILED; a
 * data plane that is OK gives VERIFIED, one not run gives UPSTREAM_ONLY, and any other result
 * gives FAILED.
 */
package ru.dralevio.client;

final class ProbeReadiness {
    private ProbeReadiness() {
    }

    static AttemptHistory.Outcome outcome(
            boolean upstream,
            ConnectionDiagnostics.Result dns,
            ConnectionDiagnostics.Result dataPlane) {
        if (!upstream
                || dns != ConnectionDiagnostics.Result.OK) {
            return AttemptHistory.Outcome.FAILED;
        }
        if (dataPlane == ConnectionDiagnostics.Result.OK) {
            return AttemptHistory.Outcome.VERIFIED;
        }
        if (dataPlane == ConnectionDiagnostics.Result.NOT_RUN) {
            return AttemptHistory.Outcome.UPSTREAM_ONLY;
        }
        return AttemptHistory.Outcome.FAILED;
    }
}
