/*
 * Draws a login form whose state lives entirely in LoginViewModel. The mobile, password and code
 * text, the SMS-mode, loading, error and code-sent values are collected as Compose state, and
 * every input or button sends changes back through a model method. Switching modes swaps the
 * password field for a code field with a send button, while the mobile field and main login button
 * stay in both modes.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.jennyRed
import cn.obvonex.fabric.ui.theme.textLevel3
import cn.obvonex.fabric.ui.theme.white

/**
 * When no model is passed, hiltViewModel() supplies one from the nearest ViewModelStoreOwner, so
 * previews or tests can pass their own instance instead.
 */
@Composable
fun LoginScreen(model: LoginViewModel = hiltViewModel()) {
    // Each collectAsState subscribes while the screen is composed and recomposes it whenever the
    // model emits, so the UI always reflects the model's latest values.
    val mobile by model.mobile.collectAsState()
    val password by model.password.collectAsState()
    val code by model.code.collectAsState()
    val smsMode by model.smsMode.collectAsState()
    val loading by model.loading.collectAsState()
    val error by model.error.collectAsState()
    val codeSent by model.codeSent.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(white)
            .statusBarsPadding()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(80.dp))
        Text("星禾PDA", color = jennyPurple, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("仓管登录", color = textLevel3, fontSize = 15.sp)
        Spacer(Modifier.height(40.dp))

        // The same mobile field serves both modes: in SMS mode its label and the phone keyboard
        // ask for a number only, while password mode uses a text keyboard and a label that also
        // accepts an account name.
        OutlinedTextField(
            value = mobile, onValueChange = model::setMobile,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (smsMode) "手机号" else "手机号 / 账号") },
            keyboardOptions = KeyboardOptions(
                keyboardType = if (smsMode) KeyboardType.Phone else KeyboardType.Text,
            ),
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))

        // Only one of the code or password fields is composed at a time, and neither holds its own
        // text, so what it shows comes straight from the model when the mode flips.
        if (smsMode) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the code field whatever row width is left after the 12dp spacer
                // and the send button.
                OutlinedTextField(
                    value = code, onValueChange = model::setCode,
                    modifier = Modifier.weight(1f),
                    label = { Text("短信验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(Modifier.width(12.dp))
                // The 56dp height matches the default height of a Material3 OutlinedTextField so
                // the row lines up, and the label switches to a resend prompt once codeSent is
                // true; the button is never disabled here.
                OutlinedButton(onClick = model::sendCode, modifier = Modifier.height(56.dp)) {
                    Text(if (codeSent) "重新发送" else "获取验证码")
                }
            }
        } else {
            OutlinedTextField(
                value = password, onValueChange = model::setPassword,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("登录密码") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
        }
        TextButton(onClick = model::toggleSmsMode) {
            Text(if (smsMode) "用密码登录" else "用短信验证码登录",
                color = jennyPurple, fontSize = 13.sp)
        }

        // The error line appears only while model.error is non-null and disappears as soon as the
        // model clears it.
        error?.let {
            Text(it, color = jennyRed, fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 4.dp))
        }
        Spacer(Modifier.height(20.dp))

        // enabled = !loading blocks repeated login calls while one is running, and the fixed 52dp
        // height keeps the button the same size when its label is swapped for the 22dp spinner.
        Button(
            onClick = model::login,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !loading,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = jennyPurple),
        ) {
            if (loading) CircularProgressIndicator(
                modifier = Modifier.size(22.dp), color = white, strokeWidth = 2.dp)
            else Text("登 录", color = white, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
