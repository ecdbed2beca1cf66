/*
 * Checks an access code against a server and exposes the outcome as a single state stream for the
 * UI. login launches a coroutine that sets Loading, calls checkCode, then maps the reply's ok flag
 * and status to Error or Success. resetState puts the stream back to Idle, for example after the
 * UI has handled an Error. Each login call starts its own coroutine, and earlier ones are not
 * cancelled.
 */
package com.a2t.gamedownloader.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.a2t.gamedownloader.data.api.ApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {

    /**
     * Loading carries a message, so the same state can show both the connecting text and the
     * confirmation text.
     */
    sealed class UiState {
        data object Idle    : UiState()
        data class Loading(val message: String = "Đang kết nối...") : UiState()
        data class Success(val remainHuman: String) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    fun login(code: String, serverUrl: String) {
        viewModelScope.launch {
            _uiState.value = UiState.Loading()
            
            try {
                // A new client is built for each attempt, so a changed serverUrl takes effect on
                // the next login.
                val api    = ApiClient(serverUrl)
                val result = api.checkCode(code)

                when {
                    // A failed reply with an empty message falls back to the generic text.
                    !result.ok -> {
                        _uiState.value = UiState.Error(result.message.ifEmpty { "Lỗi không xác định" })
                    }
                    result.status == "active" -> {
                        val timeStr = result.remainHuman
                        _uiState.value = UiState.Loading("OK! Còn lại: $timeStr")
                        // This keeps the confirmation visible for 600 ms before Success is set.
                        delay(600)
                        _uiState.value = UiState.Success(remainHuman = timeStr)
                    }
                    result.status == "expired" -> {
                        _uiState.value = UiState.Error("Code hết hạn: ${result.expiresDate}")
                    }
                    result.status == "pending" -> {
                        _uiState.value = UiState.Error("Code chưa kích hoạt.")
                    }
                    result.status == "not_found" -> {
                        _uiState.value = UiState.Error("Không tìm thấy code.")
                    }
                    else -> {
                        // Any status other than the four handled above ends up here.
                        _uiState.value = UiState.Error("Lỗi không xác định")
                    }
                }
            } catch (e: Exception) {
                _uiState.value = UiState.Error("Lỗi kết nối: ${e.message}")
            }
        }
    }

    fun resetState() {
        _uiState.value = UiState.Idle
    }
}
