package fleet.plugins.space

import kotlinx.serialization.Serializable

/**
 * all settings needed for authentication to code canvas
 */
@Serializable
data class SpaceHostParams(
    val auth: CodeCanvasAuthorization
)
