/*
 * Runs two request/response exchanges with one device address through a callback: reading the
 * current image info, and listing, reading or writing configuration parameters. Both flows share
 * one state field, so only one of them runs at a time. Each outgoing request is paired with
 * timers, started through the callback, whose runnables either resend the request or fail the
 * exchange. The receive overloads act only when the sender equals dst and the state expects that
 * message; they then stop the timers and advance the state. Results, progress and failures go back
 * through IModelugeInfoReceiverCallback.
 */
package com.lorvinex.modeluge

import com.lorvinex.confparam.ConfParamFactory
import com.lorvinex.confparam.message.AckSetParamMessage
import com.lorvinex.confparam.message.BBInfoMessage
import com.lorvinex.confparam.message.ConfListMessage
import com.lorvinex.confparam.message.ParamInfoMessage
import com.lorvinex.confparam.message.ReqBBMessage
import com.lorvinex.confparam.message.ReqConfListMessage
import com.lorvinex.confparam.message.ReqParamByIdMessage
import com.lorvinex.confparam.message.SetBBMessage
import com.lorvinex.confparam.param.ConfParam
import com.lorvinex.message.IActiveMessageSend
import com.lorvinex.modeluge.message.AckMessage
import com.lorvinex.modeluge.message.ErrorMessage
import com.lorvinex.modeluge.message.GetInfoMessage
import com.lorvinex.modeluge.message.InfoMessage
import com.lorvinex.modeluge.message.SuccessMessage
import com.lorvinex.smartexp.ITimer
import com.lorvinex.smartexp.SmartApp
import timber.log.Timber

/**
 * src and dst go into every outgoing message, and dst also filters incoming messages by their src.
 * type is sent only in GetInfoMessage. totalParamInfoRequests is the divisor in calcPercent and is
 * overwritten with twice the list size once the list is complete.
 */
class ModelugeInfoReceiver(
    var src: Int, var dst: Int, private val type: Int,
    private var totalParamInfoRequests: Int = 0,
    private val receiverCallback: IModelugeInfoReceiverCallback
) {
    /**
     * True in every state except IDLE, so PARAMS_IDLE, FAILED and PARAMS_FAILED also count as
     * running.
     */
    fun isRunning(): Boolean = state != ModelugeInfoReceiverState.IDLE

    private var state = ModelugeInfoReceiverState.IDLE

    /**
     * Counts firings of retryTimeout since the last setState; setStateForParams leaves it
     * untouched.
     */
    private var retries = 0

    /**
     * setState sets this to Int.MAX_VALUE for GET_CURRENT_IMAGE_INFO and to 3 for every other
     * state.
     */
    private var totalRetries = 0

    private val retryTimeout = Runnable {
        // While waiting for image info, totalRetries is Int.MAX_VALUE, so each firing resends the
        // request through resumeInfo. The FAILED branch is reached only after that many firings.
        retries++
        if (retries == totalRetries) {
            if (state == ModelugeInfoReceiverState.GET_CURRENT_IMAGE_INFO) {
                setState(ModelugeInfoReceiverState.FAILED, "retryTimeout");
            }
        }
        resumeInfo()
    }

    /**
     * Resends whatever request the current parameter state is waiting on and does nothing in any
     * other state. It leaves the overall requestTimeout running.
     */
    private val retryTimeoutForParameters = Runnable {
        if (state == ModelugeInfoReceiverState.REQ_LIST) requestList()
        else if (state == ModelugeInfoReceiverState.REQ_INFO) requestInfo()
        else if (state == ModelugeInfoReceiverState.SET_INFO) setParamInfo()
    }

    /**
     * Started by receive(ErrorMessage) to resend the image info request after
     * ERROR_RESUME_TIMEOUT.
     */
    private val resumeTimeout = Runnable {
        resumeInfo()
    }

    /**
     * Overall deadline for a parameter exchange. If no reply moves the state on first, every
     * waiting state ends in PARAMS_FAILED and the callback's requestTimeout() is called. The retry
     * timer is stopped so that nothing is resent after the failure.
     */
    private val requestTimeout = Runnable {
        if (state == ModelugeInfoReceiverState.REQ_LIST) {
            setStateForParams(ModelugeInfoReceiverState.PARAMS_FAILED, "requestTimeout")
            receiverCallback.stopTimer(retryTimeoutForParameters)
            receiverCallback.requestTimeout()
        } else if (state == ModelugeInfoReceiverState.REQ_INFO) {
            setStateForParams(ModelugeInfoReceiverState.PARAMS_FAILED, "requestTimeout")
            receiverCallback.stopTimer(retryTimeoutForParameters)
            receiverCallback.requestTimeout()
        } else if (state == ModelugeInfoReceiverState.SET_INFO) {
            setStateForParams(ModelugeInfoReceiverState.PARAMS_FAILED, "requestTimeout")
            receiverCallback.stopTimer(retryTimeoutForParameters)
            receiverCallback.requestTimeout()
        }
    }

    /*Сброс состояния FAILED в IDLE*/
    private fun resetFailed() {
        //При изменении состояния происходит сброс попыток
        if (state == ModelugeInfoReceiverState.FAILED) {
            // Going through setState also resets retries, so the next run starts with a fresh
            // count.
            setState(ModelugeInfoReceiverState.IDLE, "resetFailed()")
        }
    }

    /*Запуск запроса данных о текущих версиях образов*/
    fun startInfo() {
        resetFailed()
        // Starts only from IDLE, or from FAILED just reset above; a call made while a request is
        // pending is ignored.
        if (state == ModelugeInfoReceiverState.IDLE) {
            setState(ModelugeInfoReceiverState.GET_CURRENT_IMAGE_INFO, "start()");
            resumeInfo()
        }
    }

    /*Запуск запроса или установки конфигурационных параметров*/
    fun start() {
        // New parameter work starts only from PARAMS_IDLE, which is set through setStateToIdle or
        // by a finished or cancelled exchange. setParam is checked first, then getParam, then
        // getParams, so with both setParam and getParam set only the write is sent.
        if(state == ModelugeInfoReceiverState.PARAMS_IDLE ){
            if(setParam != null){
                setStateForParams(ModelugeInfoReceiverState.SET_INFO,"start()")
                setParamInfo()
                receiverCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout)
            }else if (getParam!= null) {
                setStateForParams(ModelugeInfoReceiverState.REQ_INFO,"start()")
                requestInfo()
                receiverCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout)
            } else if(getParams){
                setStateForParams(ModelugeInfoReceiverState.REQ_LIST,"start()")
                // These are cleared so that receive(ConfListMessage) takes totalCount from the
                // first reply and rebuilds params from an empty list.
                totalParamsCount = null
                paramsCount = 0
                params = null
                requestList()
                receiverCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout)
                // One-shot: a later start() from PARAMS_IDLE does not fetch the list again unless
                // the flag is set anew.
                getParams = false
            }
        }else if (state != ModelugeInfoReceiverState.IDLE) {
            // A request paused by pause() is resent by resume(); in GET_CURRENT_IMAGE_INFO, FAILED
            // or PARAMS_FAILED, resume() sends nothing.
            resume()
        }else if(setParam != null){
            // From IDLE only a write can start; getParam and getParams are ignored in that state.
            setStateForParams(ModelugeInfoReceiverState.SET_INFO,"start()")
            setParamInfo()
            receiverCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout)
        }
    }

    /**
     * Stops the timers but keeps the state, so a later start() resends the pending request through
     * resume().
     */
    fun pause() {
        when (state) {
            ModelugeInfoReceiverState.REQ_LIST,
            ModelugeInfoReceiverState.REQ_INFO,
            ModelugeInfoReceiverState.SET_INFO ->
                stopAllTimersForParameters()
            else -> {
            }
        }
    }

    /*Pause-метод для запроса информации о модуле*/
    fun pauseInfo() {
        // Keeps the state, so resumeInfo() can resend later; startInfo() ignores calls while the
        // state is not IDLE.
        if (state != ModelugeInfoReceiverState.IDLE)
            stopAllTimers()
    }

    /**
     * Restarts the overall deadline as well, because pause() stopped it.
     */
    private fun resume() {
        if (state == ModelugeInfoReceiverState.REQ_LIST) {
            requestList()
            receiverCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout)
        } else if (state == ModelugeInfoReceiverState.REQ_INFO) {
            requestInfo()
            receiverCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout)
        } else if (state == ModelugeInfoReceiverState.SET_INFO) {
            setParamInfo()
            receiverCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout)
        }
    }

    /*Resume-метод для запроса информации о модуле*/
    fun resumeInfo() {
        if (state == ModelugeInfoReceiverState.GET_CURRENT_IMAGE_INFO) {
            requestInfoMessage()
        }
    }

    fun cancel() {
        when (state) {
            ModelugeInfoReceiverState.REQ_LIST,
            ModelugeInfoReceiverState.REQ_INFO,
            ModelugeInfoReceiverState.SET_INFO -> {
                // Returns to PARAMS_IDLE rather than IDLE, so the next start() can begin a new
                // parameter request.
                setStateForParams(ModelugeInfoReceiverState.PARAMS_IDLE, "cancel()")
                stopAllTimersForParameters()
                receiverCallback.requestCancelled()
            }
            else -> {
            }
        }
    }

    /*Cancel-метод для запроса информации о модуле*/
    fun cancelInfo() {
        // Any non-IDLE state, including the parameter states, is forced to IDLE and reported as
        // receivingFailed(). The parameter timers are not stopped here.
        if (state != ModelugeInfoReceiverState.IDLE) {
            setState(ModelugeInfoReceiverState.IDLE, "cancel()")
            stopAllTimers()
            receiverCallback.receivingFailed()
        }
    }

    fun fail() {
        when (state) {
            ModelugeInfoReceiverState.REQ_LIST,
            ModelugeInfoReceiverState.REQ_INFO,
            ModelugeInfoReceiverState.SET_INFO -> {
                // Unlike requestTimeout, this sends no notification to the callback.
                setStateForParams(ModelugeInfoReceiverState.PARAMS_FAILED, "fail()")
                stopAllTimersForParameters()
            }
            else -> {
            }
        }
    }

    /*Fail-метод для запроса информации о модуле*/
    fun failInfo() {
        // FAILED is turned back into IDLE by the next startInfo(), which then starts a new
        // request.
        if (state == ModelugeInfoReceiverState.GET_CURRENT_IMAGE_INFO) {
            setState(ModelugeInfoReceiverState.FAILED, "fail()")
            stopAllTimers()

        }
    }

    /**
     * Setter for the image info flow: besides the state, it resets retries and picks totalRetries.
     * tag is not used.
     */
    private fun setState(newState: ModelugeInfoReceiverState, tag:String) {
        state = newState
        retries = 0
        totalRetries = if (newState == ModelugeInfoReceiverState.GET_CURRENT_IMAGE_INFO) Int.MAX_VALUE
        else 3
    }

    /**
     * Changes only the state; retries and totalRetries keep their values.
     */
    fun setStateForParams(newState: ModelugeInfoReceiverState, tag:String) {
        state = newState
    }

    /**
     * Must be called before start() can launch a read or list request, because start() checks for
     * PARAMS_IDLE.
     */
    fun setStateToIdle(){
        state = ModelugeInfoReceiverState.PARAMS_IDLE
    }

    private fun stopAllTimers() {
        receiverCallback.stopTimer(retryTimeout)
        receiverCallback.stopTimer(resumeTimeout)
    }

    /**
     * Also stops the image info timers, so calling this halts any pending info retry too.
     */
    private fun stopAllTimersForParameters() {
        receiverCallback.stopTimer(retryTimeout)
        receiverCallback.stopTimer(resumeTimeout)
        receiverCallback.stopTimer(retryTimeoutForParameters)
        receiverCallback.stopTimer(requestTimeout)
    }

    /*Запрос информации о модуле*/
    private fun requestInfoMessage() {
        // Each send starts a fresh retry timer, so the request repeats until an InfoMessage,
        // cancelInfo or failInfo stops it.
        receiverCallback.send(GetInfoMessage(src, dst, type))
        receiverCallback.startTimer(PACKET_REPEATER_TIMEOUT, retryTimeout)
    }

    companion object {
        /**
         * IDLE, GET_CURRENT_IMAGE_INFO and FAILED belong to the image info flow; the remaining
         * states belong to the parameter flow.
         */
        enum class ModelugeInfoReceiverState {
            IDLE,
            GET_CURRENT_IMAGE_INFO,
            FAILED,
            PARAMS_IDLE,
            REQ_LIST,
            REQ_INFO,
            SET_INFO,
            PARAMS_FAILED
        }

        /**
         * Durations passed to startTimer: CP_REQ_TIMEOUT as the overall deadline and the CP_RETRY
         * values as resend intervals.
         */
        private const val CP_REQ_TIMEOUT = 12000
        private const val CP_RETRY_LIST_REQ_TIMEOUT = 6000
        private const val CP_RETRY_INFO_REQ_TIMEOUT = 6000
        private const val CP_RETRY_SET_INFO_TIMEOUT = 6000
        private const val CP_SET_TIMEOUT = 12000

        private const val PACKET_REPEATER_TIMEOUT = 7000

        private const val ERROR_RESUME_TIMEOUT = 400
    }

    var getParams: Boolean = false
    /**
     * When set, requestInfo and the receive handlers work with this parameter alone instead of
     * params.
     */
    var getParam: ConfParam? = null
    /**
     * setParamInfo requires this to be non-null and throws otherwise.
     */
    var setParam: ConfParam? = null

    /**
     * Список конфигурационных параметров устройства. Генерируется последовательно для каждого принятого
     * от устройства параметра
     */
    var params: MutableList<ConfParam>? = null

    /**
     * Количество уникальных параметров, загруженных из устройства
     */
    var paramsCount: Int = 0

    /**
     * Полное количество параметров, которое нужно загрузить. Получается принятием ответного сообщ.
     */
    private var totalParamsCount: Int? = null

    /**
     *  Запрос всего списка параметров
     */
    private fun requestList() {
        // Always asks for the whole list; entries repeated across replies are filtered in
        // receive(ConfListMessage).
        receiverCallback.send(ReqConfListMessage(src, dst))
        receiverCallback.startTimer(CP_RETRY_LIST_REQ_TIMEOUT, retryTimeoutForParameters)
    }

    /**
     * Вспомогательный метод для послания структурированного запроса [ReqParamByIdMessage] или [ReqBBMessage]
     */
    private fun sendRequestInfo(param: ConfParam): Boolean {
        // Completeness works as a per-parameter stage. At 0 the short description is requested and
        // at 1 the block data; any other value needs no request, so false is returned and the
        // caller moves on.
        when (param.getCompleteness()) {
            0 -> receiverCallback.send(ReqParamByIdMessage(src, dst, param.getId()))
            1 -> receiverCallback.send(ReqBBMessage(src, dst, param.getId()))
            else -> return false
        }
        // Both timers restart on each request, so the deadline counts from the latest request, not
        // from start().
        receiverCallback.startTimer(CP_RETRY_INFO_REQ_TIMEOUT, retryTimeoutForParameters)
        receiverCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout)
        return true
    }

    /**
     * Основной метод. Запрос конкретного параметра [getParam] или всех в [params]
     */
    private fun requestInfo() {
        // Sends exactly one request, for the first parameter that still needs one, and returns
        // with the state still REQ_INFO. If getParam is set but complete, params is not consulted;
        // if getParam is null, params must be non-null.
        getParam?.let {
            if (sendRequestInfo(it)) return
        } ?: params!!.forEach {
            if (sendRequestInfo(it)) return
        }

        // Reached only when nothing is left to request. For example, three params all at
        // completeness 2 send nothing, and paramsReceived gets the list at once.
        setStateForParams(ModelugeInfoReceiverState.PARAMS_IDLE, "requestInfo()")

        getParam?.let {
            receiverCallback.paramReceived(it)
        } ?: params?.let {
            receiverCallback.paramsReceived(it)
        }
    }

    /**
     * Вспомогательный метод для послания структурированных сообщений [SetBBMessage] или сообщения установки параметра
     */
    private fun setParamInfo() {
        val param = setParam!!
        if (param.isBBType()) {
            // A block-type parameter is written as several messages sent back to back, and a retry
            // resends all of them.
            param.generateSetBBMessages(src, dst).forEach { receiverCallback.send(it) }
        } else {
            receiverCallback.send(param.generateSetParamMessage(src, dst))
        }
        receiverCallback.startTimer(CP_RETRY_SET_INFO_TIMEOUT, retryTimeoutForParameters)
    }

    /*region Процедуры приема сообщений*/
    fun receive(msg: AckSetParamMessage) {
        // Contact time is recorded for every ack, including acks from other addresses or received
        // in other states.
        SmartApp.instance().setAccessedDeviceLastContact(msg)
        if (msg.src == dst && state == ModelugeInfoReceiverState.SET_INFO) {
            stopAllTimersForParameters()
            setStateForParams(ModelugeInfoReceiverState.PARAMS_IDLE, "receive()")
            setParam?.let { receiverCallback.paramSet(it) }
        }
    }

    fun receive(msg: ErrorMessage) {
        if (msg.src == dst) {
            // pauseInfo stops only the image info timers, so parameter timers keep running.
            // Calling setState with the unchanged state resets retries. resumeTimeout then resends
            // only if the state is still GET_CURRENT_IMAGE_INFO.
            pauseInfo()
            setState(state, "receive(ErrorMessage)")
            receiverCallback.startTimer(ERROR_RESUME_TIMEOUT, resumeTimeout)
        }
    }

    /**
     * Success and ack messages are accepted with no effect on the state.
     */
    fun receive(msg: SuccessMessage) {

    }

    fun receive(msg: AckMessage) {

    }

    fun receive(msg: InfoMessage) {
        // Every InfoMessage is logged, before the sender check.
        Timber.d(msg.toString(msg.hardwareVersion.toString()))
        if (msg.src == dst) {
            if (state == ModelugeInfoReceiverState.GET_CURRENT_IMAGE_INFO) {
                stopAllTimers()
                // The callback runs before the state becomes IDLE, so isRunning() is still true
                // inside infoReceived.
                receiverCallback.infoReceived(msg)
                setState(ModelugeInfoReceiverState.IDLE, "receive(InfoMessage)")
            }
        }
    }

    /**
     * Прием списка параметров.
     */
    fun receive(msg: ConfListMessage) {
        SmartApp.instance().setAccessedDeviceLastContact(msg)
        if (msg.src == dst && state == ModelugeInfoReceiverState.REQ_LIST) {
            // Because the timers stop here, a reply that does not complete the list must restart
            // them below.
            stopAllTimersForParameters()

            // Only the first reply after start() fixes the expected total; totalCount in later
            // replies is ignored.
            if (totalParamsCount == null) {
                totalParamsCount = msg.totalCount
                paramsCount = 0
            }

            if (params == null) {
                params = ArrayList()
            }

            // Добавляются только параметры, которых еще нет в списке
            msg.list.forEach { item ->
                if (params!!.find { it.getId() == item.id } == null) {
                    // Ids already present are skipped, so a reply repeated after a retry does not
                    // inflate paramsCount.
                    val param = ConfParamFactory.createConfParam(item.id, item.seq, item.dataType)
                    params!!.add(param)
                    paramsCount++
                }
            }

            // Example: with a totalCount of 40, reaching 40 unique ids moves on to reading. With
            // 10 so far, the handler reports 10 * 100 / 40 = 25 percent and waits for more.
            if (totalParamsCount != null && totalParamsCount == paramsCount) {
                setStateForParams(ModelugeInfoReceiverState.REQ_INFO, "receive")
                stopAllTimersForParameters()

                receiverCallback.listLoaded()

                // Each parameter counts for two completeness steps, which calcPercent treats as
                // 100 percent.
                totalParamInfoRequests = params!!.size * 2
                requestInfo()
            }else{
                receiverCallback.requestListProgress(paramsCount * 100 / totalParamsCount!!)

                receiverCallback.startTimer(CP_RETRY_LIST_REQ_TIMEOUT, retryTimeoutForParameters)
                receiverCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout)
            }
        }
    }

    /**
     * Получение короткого описания кон-го параметра
     */
    fun receive(msg: ParamInfoMessage) {
        if (msg.src == dst) {
            if (state == ModelugeInfoReceiverState.REQ_INFO) {

                stopAllTimersForParameters()

                // With getParam set, a reply carrying another id is ignored rather than looked up
                // in params. In the list case, id, seq and dataType must all match, and only
                // getParam gets its seq and type overwritten.
                getParam?.let {
                    if (it.getId() == msg.id) {
                        it.setSeqNo(msg.seq)
                        it.setType(msg.dataType)
                        it.setInfo(msg.defValue, msg.minValue, msg.maxValue, msg.value, msg.storeType)
                    }
                } ?: params!!.find {
                    it.getId() == msg.id &&
                    it.getSeqNo() == msg.seq &&
                    it.getType() == msg.dataType
                }?.let {
                    it.setInfo(msg.defValue, msg.minValue, msg.maxValue, msg.value, msg.storeType)
                }

                (getParam?.let {
                    // For a single parameter, progress is completeness times 50: 1 gives 50
                    // percent and 2 gives 100.
                    receiverCallback.requestItemsProgress(it.getCompleteness() * 50)
                }) ?: receiverCallback.requestItemsProgress(calcPercent())

                // Called even when nothing matched, in which case the request for the same
                // unfinished parameter is sent again.
                requestInfo()
            }
        }
    }

    fun receive(msg: BBInfoMessage) {
        if (msg.src == dst) {
            if (state == ModelugeInfoReceiverState.REQ_INFO) {

                stopAllTimersForParameters()

                // flag holds the addBBInfo result for the matching parameter. It is false when
                // getParam has another id or when no listed parameter has msg.id.
                val flag = (getParam?.let {
                    if (it.getId() == msg.id) {
                        it.addBBInfo(msg.totalLength, msg.fragMaxSize, msg.offset, msg.fragment)
                    } else {
                        false
                    }
                }) ?: params!!.find { it.getId() == msg.id }?.let {
                    it.addBBInfo(msg.totalLength, msg.fragMaxSize, msg.offset, msg.fragment)
                } ?: false

                (getParam?.let {
                    receiverCallback.requestItemsProgress(it.getCompleteness() * 50)
                }) ?: receiverCallback.requestItemsProgress(calcPercent())

                // On true, requestInfo moves on. On false, the same block stays pending and the
                // timers restart to wait for further fragments.
                if (flag) requestInfo()
                else {
                    receiverCallback.startTimer(CP_RETRY_INFO_REQ_TIMEOUT, retryTimeoutForParameters)
                    receiverCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout)
                }
            }
        }
    }
    /*endregion*/

    /**
     * Вспомогательная фун-я для рассчета процента выполнения
     */
    private fun calcPercent(): Int {
        // Example: five params at completeness 2, 2, 1, 0 and 0 sum to 5, with
        // totalParamInfoRequests at 10, giving 5 * 100 / 10 = 50.
        var percent = 0
        params!!.forEach {
            percent+=it.getCompleteness()
        }
        return percent * 100 / totalParamInfoRequests
    }

    /**
     * Every timer in this class is started and stopped through this callback, and every message is
     * sent through it.
     */
    interface IModelugeInfoReceiverCallback : IActiveMessageSend, ITimer {
        fun infoReceived(infoMessage: InfoMessage)

        fun receivingFailed()

        fun paramsReceived(params: MutableList<ConfParam>)

        fun paramReceived(param: ConfParam)

        /**
         * Receives setParam once its write is acknowledged by dst.
         */
        fun paramSet(param: ConfParam)

        fun listLoaded()

        /**
         * Percent of unique list entries received, measured against the first reported total.
         */
        fun requestListProgress(percent: Int)

        fun requestItemsProgress(percent: Int)

        fun requestCancelled()

        /**
         * Called only from the requestTimeout runnable, after the state has become PARAMS_FAILED.
         */
        fun requestTimeout()
    }
}
