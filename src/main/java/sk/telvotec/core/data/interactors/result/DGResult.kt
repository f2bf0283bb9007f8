/*
 * Carries optional JMRTD DG1File and DG2File objects; either may be null.
 */
package sk.telvotec.core.data.interactors.result

import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File

data class DGResult(
        val dg1File: DG1File?,
        val dg2File: DG2File?
)
