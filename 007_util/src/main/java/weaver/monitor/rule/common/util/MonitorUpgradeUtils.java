/*
 * Writes an upgrade script to disk, chosen by platform and deployment: PowerShell on Windows,
 * otherwise bash whose paths come from the web app root under tomcat or from E_MONITOR_ROOT_PATH
 * elsewhere. The method only creates the file. Once started, the script relaunches itself
 * detached, finds the newest zip package, stops the application, unpacks the package, moves the
 * rules directory aside and recreates it empty, and starts the application again. Under tomcat the
 * stored setting tomcatUpgrade3 picks one of two variants and becomes 1 after the variant that
 * also unpacks lib_tomcat.zip is written. Each bash branch then deletes entries named
 * e-monitor-master* from app/updateMaster under E_MONITOR_ROOT_PATH.
 */
package weaver.monitor.rule.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;

/**
 * e-monitor升级工具类
 *
 */
public class MonitorUpgradeUtils {

	/**
	 * 生成升级脚本：windows生成PowerShell脚本，linux按部署形式(tomcat或独立部署)生成shell脚本
	 */
	public static void createShell() {
		// Declared outside the try so that the finally block can close it when a write fails
		// midway. It stays null when the path check throws before any writer is opened, and the
		// finally block tests for that. Only one branch runs per call, so at most one writer is
		// opened per call.
		BufferedWriter bw = null;
		// Every exception in this block ends in the catch, which prints it, whether it comes from
		// the path checks or from writing the file. Callers are not told whether a script was
		// written and have to look for the target file themselves.
		try {
			// 获取当前日期和时间
			LocalDateTime currentDateTime = LocalDateTime.now();

			// 提取日期和时间的各个部分
			int year = currentDateTime.getYear();
			// The format pads each part: month 3, day 7, hour 9, minute 5 and second 0 become 03,
			// 07, 09, 05 and 00, so a four-digit year always gives 14 digits that sort in time
			// order as text. Only the bash scripts use this value, pasted in as the rules_back_
			// suffix, so it records when createShell ran, not when the script runs. The PowerShell
			// script computes its own suffix with Get-Date when it runs.
			int month = currentDateTime.getMonthValue();
			int day = currentDateTime.getDayOfMonth();
			int hour = currentDateTime.getHour();
			int minute = currentDateTime.getMinute();
			int second = currentDateTime.getSecond();

			// 使用 String.format 构造连在一起的时间戳字符串，用于规则目录备份名
			String dateTimeStr = String.format("%04d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
			File shell;
			// 是否windows系统
			if (SystemUtils.IS_OS_WINDOWS) {
				// The name here is updatemaster.ps1 in lower case, unlike updateMaster.sh in the
				// bash branches. The cmd folder must already exist: FileWriter does not create
				// directories, so a missing folder raises FileNotFoundException, which ends in the
				// catch with no script written.
				String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd",
						File.separator, "updatemaster.ps1");
				// Unlike the bash branches, the Windows branch runs no character check on the root
				// and deletes nothing from app/updateMaster. It only writes the script.
				shell = new File(filePath);
				// Opening the FileWriter truncates any script already at this path and writes in
				// the platform default charset. If the write below fails, an empty or partial file
				// can remain.
				bw = new BufferedWriter(new FileWriter(shell));
				// The script moves to the parent of its own folder, which is the web app root when
				// the script sits in cmd. It pastes the root between single quotes as $appRoot and
				// takes $monitorRoot two levels up, so C:\em\app\web gives C:\em. If EM_DETACHED
				// is unset, it sets it, launches a hidden powershell.exe on the same file, waits 2
				// seconds and exits 0. The child inherits the variable and does the work. It takes
				// the zip with the latest LastWriteTime from updateMaster, using app/updateMaster
				// only when the first has none, and exits 1 if neither holds one.
				bw.write("<#\n" +
						"# File: updatemaster.ps1\n" +
						"# Created Date: 2024-05-22\n" +
						"# Author: devops\n" +
						"# Contact: <devops@mail.example>\n" +
						"# Last Modified: Wednesday May 22nd 2024 9:49:25 am\n" +
						"# Copyright (c) 2024 Example Co\n" +
						"# It is never too late to be what you might have been.\n" +
						"# Dec:\n" +
						"# -----\n" +
						"# HISTORY:\n" +
						"# Date      \t By\t" +
						"Comments\n" +
						"# ----------\t---\t----------------------------------------------------------\n" +
						"#>\n" +
						"$scriptPath = $MyInvocation.MyCommand.Path\n" +
						"$workingDir = Split-Path -Path $PSScriptRoot -Parent\n" +
						"Set-Location $workingDir\n" +
						"$appRoot = '"+ RuntimeUtil.getWebAppRootPath() +"'\n" +
						"$monitorRoot = Split-Path -Path $appRoot -Parent\n" +
						"$monitorRoot = Split-Path -Path $monitorRoot -Parent\n" +
						"$debugFile = '"+ RuntimeUtil.getWebAppRootPath() +"/debug.txt'\n" +
						"if (-not (Test-Path -Path $debugFile)) { New-Item -Path $debugFile -ItemType File -Force | Out-Null }\n" +
						"function Write-DebugLog {\n" +
						"    param([string]$Message)\n" +
						"    Add-Content -Path $debugFile -Value ((Get-Date -Format 'yyyy-MM-dd HH:mm:ss') + ' ' + $Message)\n" +
						"}\n" +
						"Write-DebugLog '==== updateMaster start ===='\n" +
						"if (-not $env:EM_DETACHED) {\n" +
						"    $env:EM_DETACHED = '1'\n" +
						"    $argumentList = @('-NoProfile', '-ExecutionPolicy', 'Bypass', '-File', \"`\"$scriptPath`\"\")\n" +
						"    Write-DebugLog '[STEP] start detached powershell process'\n" +
						"    Start-Process -FilePath 'powershell.exe' -ArgumentList $argumentList -WorkingDirectory $workingDir -WindowStyle Hidden\n" +
						"    Start-Sleep -Seconds 2\n" +
						"    exit 0\n" +
						"}\n" +
						"Write-DebugLog '[STEP] detached process entered'\n" +
						"# Find the first .zip file in the app/updateMaster directory\n" +
						"Write-DebugLog '[STEP] locating zip package'\n" +
						"$updateMasterDir = Join-Path $appRoot 'updateMaster'\n" +
						"$legacyUpdateMasterDir = Join-Path $appRoot 'app/updateMaster'\n" +
						"$name = $null\n" +
						"if (Test-Path -Path $updateMasterDir) {\n" +
						"    $name = Get-ChildItem -Path $updateMasterDir -Filter \"*.zip\" | Where-Object { $_.Extension -eq '.zip' } | Sort-Object LastWriteTime -Descending | Select-Object -First 1\n" +
						"}\n" +
						"if ($null -eq $name -and (Test-Path -Path $legacyUpdateMasterDir)) {\n" +
						"    $name = Get-ChildItem -Path $legacyUpdateMasterDir -Filter \"*.zip\" | Where-Object { $_.Extension -eq '.zip' } | Sort-Object LastWriteTime -Descending | Select-Object -First 1\n" +
						"}\n" +
						"if ($null -eq $name) {\n" +
						"    Write-DebugLog ('[ERROR] no zip package found, checked: ' + $updateMasterDir + ' ; ' + $legacyUpdateMasterDir)\n" +
						"    exit 1\n" +
						"}\n" +
						"Write-DebugLog ('[STEP] found zip: ' + $name.FullName)\n"+
						"$processes = Get-Process\n\n" +
						"# Filter processes that have 'e-monitor' in their path\n" +
						"$eMonitorProcesses = @()\n\n" +
						"foreach ($process in $processes) {\n" +
						"    try {\n" +
						"        # Get the process path\n" +
						"        $processPath = $process.Path\n" +
						"    }\n" +
						"    catch {\n" +
						"        # If the path property is not accessible, continue to the next process\n" +
						"        continue\n" +
						"    }\n\n" +
						"    # Check if the path contains 'e-monitor'\n" +
						"    if ($processPath -like '*e-monitor*') {\n" +
						"        $eMonitorProcesses += $process\n" +
						"    }\n" +
						"}\n\n" +
						"# Output the filtered processes\n"+
						"\n" +
							"\n"
                    +"try {\n"
                    +"    Write-DebugLog '[STEP] stopping service weaver_emonitor'\n"
                    +"    Stop-Service weaver_emonitor -Force -NoWait 2>&1 | Out-File -Append -FilePath $debugFile\n"
                    +"    foreach ($process in $eMonitorProcesses) {\n"
                    +"        Write-DebugLog ('[STEP] stopping process: ' + $process.Name + ' (' + $process.Id + ')')\n"
                    +"        Stop-Process  $($process.Id) -Force 2>&1 | Out-File -Append -FilePath $debugFile\n"
                    +"        Write-DebugLog '----------'\n"
                    +"    }\n"
                    +"    Write-DebugLog '[STEP] stop commands submitted'\n"
                    +"}\n"
                    +"catch {\n"
                    +"    Write-DebugLog ('[WARN] stop service/process failed: ' + $_.Exception.Message)\n"
                    +"}\n"
					+ "# Run the stop.sh script\n\n"
					+"\n" +
					"# Wait for 6 seconds\n" +
					"Write-DebugLog '[STEP] sleep 6s waiting for stop'\n" +
					"Start-Sleep -Seconds 6\n\n" +
					"# Append the name of the zip file to debug.txt\n" +
					"$name | Out-File -Append -FilePath $debugFile\n\n" +
					"# Unzip the file into the parent directory and append the output to debug.txt\n" +
					"Write-DebugLog '[STEP] expand archive to parent directory'\n" +
					"Write-DebugLog ('[STEP] expand target: ' + $monitorRoot)\n" +
					"Expand-Archive -Path $name.FullName -DestinationPath $monitorRoot -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
					"Write-DebugLog '[STEP] expand archive finished'\n" +
					"\n" +
					"# Wait for 3 seconds\n" +
					"Write-DebugLog '[STEP] sleep 3s after expand archive'\n" +
					"Start-Sleep -Seconds 3\n" +
					"\n" +
					"# Move the rules directory to a backup location with timestamp\n" +
					"$timestamp = Get-Date -Format \"yyyyMMddHHmmss\"\n" +
					"Write-DebugLog ('[STEP] backup rules dir to app/scanned/rules_back_' + $timestamp)\n" +
					"Move-Item -Path (Join-Path $appRoot 'scanned/rules') -Destination (Join-Path $appRoot ('scanned/rules_back_' + $timestamp)) 2>&1 | Out-File -Append -FilePath $debugFile\n" +
					"\n" +
					"# Wait for 3 seconds\n" +
					"Write-DebugLog '[STEP] sleep 3s after backup rules dir'\n" +
					"Start-Sleep -Seconds 3\n" +
					"\n" +
					"# Create a new rules directory\n" +
					"Write-DebugLog '[STEP] create rules directory'\n" +
					"New-Item -Path (Join-Path $appRoot 'scanned/rules') -ItemType Directory -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
					"\n" +
					"\n" +
					"try {\n" +
					"    Write-DebugLog '[STEP] starting service weaver_emonitor'\n" +
					"    Start-Service weaver_emonitor 2>&1 | Out-File -Append -FilePath $debugFile\n" +
					"    Write-DebugLog '[STEP] start service command submitted'\n" +
					"}\n" +
					"catch {\n" +
					"    Write-DebugLog ('[WARN] start service failed: ' + $_.Exception.Message)\n" +
					"}\n" +
					"\n" +
					"\n" +
					"# Rename the zip file by appending \"_1\" to its name\n" +
					"Write-DebugLog '[STEP] rename zip package'\n" +
					"Rename-Item -Path $name.FullName -NewName ($name.FullName + \"_$timestamp\") 2>&1 | Out-File -Append -FilePath $debugFile\n" +
					"\n" +
					"# Set permissions for the cmd directory\n" +
					"Write-DebugLog '[STEP] grant permissions to app/cmd'\n" +
					"icacls (Join-Path $appRoot 'cmd') /grant 'Everyone:(OI)(CI)(RX)' 2>&1 | Out-File -Append -FilePath $debugFile\n" +
					"Write-DebugLog '[DONE] updateMaster finished'\n" );

				// The script collects processes whose Path contains the e-monitor text, leaving
				// out any whose Path cannot be read. It stops the service with -NoWait, kills
				// those processes, sleeps 6 seconds and expands the archive over $monitorRoot. It
				// then moves scanned/rules to rules_back_ plus a yyyyMMddHHmmss stamp, recreates
				// it empty and starts the service. The zip is renamed with _ and the same stamp
				// appended, so its Extension is no longer .zip and later searches skip it. Finally
				// cmd gets inherited read and execute rights for Everyone.
				bw.flush();
				// The finally block closes the writer a second time. Closing an already closed
				// BufferedWriter has no effect.
				bw.close();
			} else {
				/**
				 * 是否为tomcat部署形式
				 */
				if (PlatformConfigHelper.isTomcat()) {
					// The root is read once here for the character check. The script text below
					// calls getWebAppRootPath again at each place it embeds the root.
					String webAppRoot = RuntimeUtil.getWebAppRootPath();

					// The web root is pasted unquoted into the mv, mkdir, chmod and echo lines of
					// the script, so a path holding ;, |, & or any whitespace is refused before
					// any file is written. For example, /opt/em app is rejected and /opt/em/app
					// passes. The exception never reaches the caller: the catch below prints
					// it and the method returns with no script.
					if(webAppRoot.matches(".*[;|&\\s].*")){
						throw new IllegalArgumentException("路径包含非法字符！");
					}

					// Picks the tomcat variant by the stored flag tomcatUpgrade3. Only the exact
					// string 1 selects this branch: an unset flag or any other value goes to the
					// else branch, which adds an unzip of lib_tomcat.zip and then stores 1. On a
					// host without the flag, the first successful call writes the lib_tomcat.zip
					// variant and later calls write this one. Calling equals on the literal keeps
					// a null property from throwing.
					if("1".equals(SystemSetting.getProperty("tomcatUpgrade3"))){
						// Same cmd/updateMaster.sh target as the else branch, so whichever variant
						// was written last is the one on disk.
						String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator,
								"cmd", File.separator, "updateMaster.sh");
						shell = new File(filePath);
						// Opening the writer truncates the previous updateMaster.sh, so a failure
						// while writing leaves an empty or partial script. A root rejected by the
						// check above never reaches this point, and the older script stays as it
						// was.
						bw = new BufferedWriter(new FileWriter(shell));
						// The generated bash appends a header to debug.txt under the web app root
						// and uses exec to send all later output there. When EM_DETACHED is unset,
						// it exports it, reruns itself in the background with nohup and setsid and
						// stdin from /dev/null, sleeps 2 seconds and exits 0. The caller therefore
						// returns while the copy in a new session does the work. That copy ignores
						// TERM, HUP, INT and QUIT, which keeps it alive while stop.sh brings the
						// application down.
						bw.write("#!/bin/bash\n" +
								"timestamp=$(date '+%F %T')\n" +
								"echo \"==== ${timestamp} updateMaster ====\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n" +
								"exec >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt 2>&1\n" +
								"if [ -z \"$EM_DETACHED\" ]; then\n" +
								"  export EM_DETACHED=1\n" +
								"  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
								"  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt 2>&1 &\n" +
								"  sleep 2\n" +
								"  exit 0\n" +
								"fi\n" +
								"# Ignore termination signals so stop.sh cannot kill this script\n" +
								"trap '' TERM HUP INT QUIT\n" +
								"name=$(find app/updateMaster -name \"*.zip\" -printf '%T@ %p\\n' | sort -nr | head -n 1 | cut -d' ' -f2-)\n" +
								"echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"if [ -z \"${name}\" ]; then\n" +
								"  echo \"[$(date '+%F %T')] [ERROR] no zip package found in app/updateMaster\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n" +
								"  exit 1\n" +
								"fi\n" +
								"echo \"[$(date '+%F %T')] [STEP] chmod stop.sh\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh\n" +
								"echo \"[$(date '+%F %T')] [STEP] stop start (async)\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"( ./stop.sh >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt 2>&1 & )\n" +
								"echo \"[$(date '+%F %T')] [STEP] stop triggered (async)\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"mv " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules " + RuntimeUtil.getWebAppRootPath()
								+ "/scanned/rules_back_" + dateTimeStr + "\n"+
								"echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"mkdir " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules\n"+
								"echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"sleep 15s\n"+
								"echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"unzip -o ${name} " + " -d " + " ../" + "\n"+
								"echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"sleep 3s\n"+
								"echo \"[$(date '+%F %T')] [STEP] chmod start.sh stop.sh\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/start.sh\n"+
								"chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh\n"+
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
								"  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
								"  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
								"  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
								"  -name \"commons-compress-1.21.jar\" -o \\\n" +
								"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
								"  -name \"commons-configuration-1.10.jar\" -o \\\n" +
								"  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
								"  -name \"commons-io-2.11.0.jar\" -o \\\n" +
								"  -name \"commons-io-2.19.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"commons-io-2.5.jar\" -o \\\n" +
								"  -name \"commons-lang-2.6.jar\" -o \\\n" +
								"  -name \"commons-lang3-3.11.jar\" -o \\\n" +
								"  -name \"commons-lang3-3.9.jar\" -o \\\n" +
								"  -name \"commons-net-3.3.jar\" -o \\\n" +
								"  -name \"commons-net-3.6.jar\" -o \\\n" +
								"  -name \"dom4j-1.6.1.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
								"  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
								"  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
								"  -name \"fileupload-1.2.2..jar\" -o \\\n" +
								"  -name \"guava-25.0-jre.jar\" -o \\\n" +
								"  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
								"  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-core-2.11.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
								"  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
								"  -name \"jakarta.el-3.0.3.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
								"  -name \"jedis-2.8.0.jar\" -o \\\n" +
								"  -name \"jjwt-0.9.0.jar\" -o \\\n" +
								"  -name \"jna-5.10.0.jar\" -o \\\n" +
								"  -name \"jna-5.13.0.jar\" -o \\\n" +
								"  -name \"jna-5.5.0.jar\" -o \\\n" +
								"  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
								"  -name \"jose4j-0.9.2.jar\" -o \\\n" +
								"  -name \"jsch-0.1.55.jar\" -o \\\n" +
								"  -name \"jsch-0.1.72.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"json-20230227.jar\" -o \\\n" +
								"  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
								"  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
								"  -name \"log4j-1.2.14.jar\" -o \\\n" +
								"  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
								"  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
								"  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
								"  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
								"  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
								"  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
								"  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
								"  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
								"  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
								"  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
								"  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
								"  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
								"  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
								"  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
								"  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"okhttp-3.10.0.jar\" -o \\\n" +
								"  -name \"okhttp-3.12.13.jar\" -o \\\n" +
								"  -name \"okio-1.14.0.jar\" -o \\\n" +
								"  -name \"okio-1.14.1.jar\" -o \\\n" +
								"  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
								"  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
								"  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
								"  -name \"postgresql-42.5.5.jar\" -o \\\n" +
								"  -name \"postgresql.jar\" -o \\\n" +
								"  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
								"  -name \"sigar-1.6.4.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"sigar-x86-winnt.lib\" -o \\\n" +
								"  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
								"  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
								"  -name \"snakeyaml-1.26.jar\" -o \\\n" +
								"  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
								"  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-aspects-5.3.27.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
								"  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
								"  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-context-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-context-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-context-support-5.3.27.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
								"  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
								"  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
								"  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
								"  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
								"  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
								"  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-web-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-web-5.3.39.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +

								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
								"  -name \"tika-core-2.9.2.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
								"  -name \"zip4j-2.10.0.jar\" -o \\\n" +
								"  -name \"zt-zip-1.9.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.39.jar\" -o \\\n" +
								"  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
								"  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete \n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
								"  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
								"  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
								"  -name \"poi-4.1.2.jar\" -o \\\n" +
								"  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
								"  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
								"  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
								"  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"druid-1.2.6.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
								"  \\) \\\n" +
								"  -delete \n" +
								"echo \"[$(date '+%F %T')] [STEP] start\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n" +
								"./start.sh\n"+
								"echo \"[$(date '+%F %T')] [STEP] rename zip\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"mv ${name} ${name}_1\n"+
								"echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"chmod 755 -R " + RuntimeUtil.getWebAppRootPath() + "/cmd\n"+
								"echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n");

						// The script takes as its package the newest *.zip at any depth under
						// app/updateMaster. find prints each modification time and path, sort -nr
						// puts the largest time first, and cut -f2- keeps the whole path even if
						// it holds spaces. For entries 200.5 app/updateMaster/a.zip and 100.0
						// app/updateMaster/b.zip, a.zip is chosen. An empty result logs an error
						// and exits 1 before anything is stopped. The final mv to ${name}_1 leaves
						// a name ending in .zip_1, which later searches no longer match.
						bw.flush();
						// The script starts stop.sh in the background. While the stop runs, it
						// moves scanned/rules to rules_back_ with the Java timestamp and recreates
						// it empty. A fixed 15-second sleep gives the stop time before unzip -o
						// overwrites files in the parent of the current directory. After a
						// 3-second pause, start.sh and stop.sh are set to 755, the listed library
						// names are deleted, start.sh runs in the foreground, the zip is renamed
						// and cmd is set to 755 recursively.
						bw.close();

						// This cleans the folder under E_MONITOR_ROOT_PATH, while the script
						// searches app/updateMaster relative to where it is started. The two
						// coincide when the script runs with E_MONITOR_ROOT_PATH as its current
						// directory. In that case a package named e-monitor-master*.zip placed
						// there before this call is removed now, at generation time. A package for
						// this script therefore has to be placed after createShell returns.
						File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH+"/app/updateMaster/");
						// listFiles returns null when app/updateMaster is missing or cannot be
						// read; there is nothing to remove then. The loop removes every entry
						// whose name starts with e-monitor-master, whatever its extension. The
						// result of delete is not checked, so an entry that cannot be removed
						// stays without any sign.
						File[] files = file.listFiles();
						for(File file1 : files == null ? new File[0] : files){
							// startsWith is case-sensitive and ignores the extension.
							// e-monitor-master-x.zip and an earlier renamed
							// e-monitor-master-x.zip_1 both match, while E-Monitor-master.zip and
							// package.zip are left alone.
							if(file1.getName().startsWith("e-monitor-master")){
								// File.delete removes only a file or an empty directory, so a
								// non-empty directory with a matching name stays in place.
								file1.delete();
							}
						}
					}
					else {
						// Same target path as the variant above. This branch runs while
						// tomcatUpgrade3 is not yet 1.
						String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator,
								"cmd", File.separator, "updateMaster.sh");
						shell = new File(filePath);
						bw = new BufferedWriter(new FileWriter(shell));
						// This variant adds one step after the package unzip and its 3-second
						// pause: unzip -o lib_tomcat.zip, read from and extracted into the current
						// directory because no -d is given. Running after the main unzip, it
						// overwrites any same-named files the package just placed. The library
						// deletions that follow still remove every file with a listed name under
						// WEB-INF/lib, whichever archive put it there.
						bw.write("#!/bin/bash\n" +
								"timestamp=$(date '+%F %T')\n" +
								"echo \"==== ${timestamp} updateMaster ====\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n" +
								"exec >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt 2>&1\n" +
								"if [ -z \"$EM_DETACHED\" ]; then\n" +
								"  export EM_DETACHED=1\n" +
								"  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
								"  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt 2>&1 &\n" +
								"  sleep 2\n" +
								"  exit 0\n" +
								"fi\n" +
								"# Ignore termination signals so stop.sh cannot kill this script\n" +
								"trap '' TERM HUP INT QUIT\n" +
								"name=$(find app/updateMaster -name \"*.zip\" -printf '%T@ %p\\n' | sort -nr | head -n 1 | cut -d' ' -f2-)\n" +
								"echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"if [ -z \"${name}\" ]; then\n" +
								"  echo \"[$(date '+%F %T')] [ERROR] no zip package found in app/updateMaster\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n" +
								"  exit 1\n" +
								"fi\n" +
								"echo \"[$(date '+%F %T')] [STEP] chmod stop.sh\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh\n" +
								"echo \"[$(date '+%F %T')] [STEP] stop start (async)\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"( ./stop.sh >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt 2>&1 & )\n" +
								"echo \"[$(date '+%F %T')] [STEP] stop triggered (async)\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"mv " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules " + RuntimeUtil.getWebAppRootPath()
								+ "/scanned/rules_back_" + dateTimeStr + "\n"+
								"echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"mkdir " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules\n"+
								"echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"sleep 15s\n"+
								"echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"unzip -o ${name} " + " -d " + " ../" + "\n"+
								"echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"sleep 3s\n"+
								"echo \"[$(date '+%F %T')] [STEP] unzip lib_tomcat.zip\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"unzip -o lib_tomcat.zip\n"+
								"echo \"[$(date '+%F %T')] [STEP] chmod start.sh stop.sh\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/start.sh\n"+
								"chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh\n"+
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
								"  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
								"  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
								"  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
								"  -name \"commons-compress-1.21.jar\" -o \\\n" +
								"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
								"  -name \"commons-configuration-1.10.jar\" -o \\\n" +
								"  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
								"  -name \"commons-io-2.11.0.jar\" -o \\\n" +
								"  -name \"commons-io-2.19.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"commons-io-2.5.jar\" -o \\\n" +
								"  -name \"commons-lang-2.6.jar\" -o \\\n" +
								"  -name \"commons-lang3-3.11.jar\" -o \\\n" +
								"  -name \"commons-lang3-3.9.jar\" -o \\\n" +
								"  -name \"commons-net-3.3.jar\" -o \\\n" +
								"  -name \"commons-net-3.6.jar\" -o \\\n" +
								"  -name \"dom4j-1.6.1.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
								"  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
								"  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
								"  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
								"  -name \"fileupload-1.2.2..jar\" -o \\\n" +
								"  -name \"guava-25.0-jre.jar\" -o \\\n" +
								"  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
								"  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-core-2.11.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
								"  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
								"  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
								"  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
								"  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
								"  -name \"jakarta.el-3.0.3.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
								"  -name \"jedis-2.8.0.jar\" -o \\\n" +
								"  -name \"jjwt-0.9.0.jar\" -o \\\n" +
								"  -name \"jna-5.10.0.jar\" -o \\\n" +
								"  -name \"jna-5.13.0.jar\" -o \\\n" +
								"  -name \"jna-5.5.0.jar\" -o \\\n" +
								"  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
								"  -name \"jose4j-0.9.2.jar\" -o \\\n" +
								"  -name \"jsch-0.1.55.jar\" -o \\\n" +
								"  -name \"jsch-0.1.72.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"json-20230227.jar\" -o \\\n" +
								"  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
								"  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
								"  -name \"log4j-1.2.14.jar\" -o \\\n" +
								"  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
								"  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
								"  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
								"  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
								"  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
								"  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
								"  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
								"  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
								"  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
								"  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
								"  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
								"  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
								"  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
								"  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
								"  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"okhttp-3.10.0.jar\" -o \\\n" +
								"  -name \"okhttp-3.12.13.jar\" -o \\\n" +
								"  -name \"okio-1.14.0.jar\" -o \\\n" +
								"  -name \"okio-1.14.1.jar\" -o \\\n" +
								"  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
								"  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
								"  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
								"  -name \"postgresql-42.5.5.jar\" -o \\\n" +
								"  -name \"postgresql.jar\" -o \\\n" +
								"  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
								"  -name \"sigar-1.6.4.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"sigar-x86-winnt.lib\" -o \\\n" +
								"  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
								"  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
								"  -name \"snakeyaml-1.26.jar\" -o \\\n" +
								"  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
								"  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-aspects-5.3.27.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
								"  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
								"  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-context-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-context-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-context-support-5.3.27.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
								"  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
								"  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
								"  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
								"  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
								"  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
								"  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
								"  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-web-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-web-5.3.39.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
								"  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
								"  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
								"  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
								"  -name \"tika-core-2.9.2.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
								"  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
								"  -name \"zip4j-2.10.0.jar\" -o \\\n" +
								"  -name \"zt-zip-1.9.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
								"  -name \"spring-core-5.3.39.jar\" -o \\\n" +
								"  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
								"  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
								"  \\) \\\n" +
								"  -delete \n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
								"  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
								"  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
								"  -name \"poi-4.1.2.jar\" -o \\\n" +
								"  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
								"  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
								"  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
								"  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
								"  \\) \\\n" +
								"  -delete\n" +
								"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
								"  \\( \\\n" +
								"  -name \"druid-1.2.6.jar\" -o \\\n" +
								"  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
								"  \\) \\\n" +
								"  -delete \n" +
								"echo \"[$(date '+%F %T')] [STEP] start\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n" +
								"./start.sh\n"+
								"echo \"[$(date '+%F %T')] [STEP] rename zip\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"mv ${name} ${name}_1\n"+
								"echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"+
								"chmod 755 -R " + RuntimeUtil.getWebAppRootPath() + "/cmd\n"+
								"echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> "+ RuntimeUtil.getWebAppRootPath() +"/debug.txt\n"
						);

						// The package search, the stop.sh and start.sh calls, lib_tomcat.zip and
						// the unzip target ../ are all relative paths. Apart from computing
						// script_dir in a subshell for the relaunch, the script never changes
						// directory, so these paths resolve against the directory it is started
						// from. The detached copy inherits that same directory.
						bw.flush();
						// Each find in the script deletes files at any depth under WEB-INF/lib
						// whose name equals one of its -name patterns. The patterns are joined
						// with -o inside escaped parentheses so that -delete applies to the whole
						// group. A listed name that is absent simply matches nothing. Because
						// these deletions run after the unzip, a file with a listed name that the
						// package itself placed there is removed as well.
						bw.close();

						// Same cleanup as in the other tomcat branch; a missing app/updateMaster
						// has nothing to remove, and the flag below is stored all the same.
						File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH+"/app/updateMaster/");
						// The script never sets set -e and checks no exit status after the zip
						// search. A failing mv, mkdir, unzip, find or start.sh therefore does not
						// stop the steps after it, and each step's output lands in debug.txt
						// through the earlier exec.
						File[] files = file.listFiles();
						for(File file1 : files == null ? new File[0] : files){
							if(file1.getName().startsWith("e-monitor-master")){
								file1.delete();
							}
						}

						// Stored only after the script was written and the folder cleaned. An
						// exception from any earlier step jumps to the catch and skips this, so
						// the next call writes the lib_tomcat.zip variant again. The flag records
						// only that this variant was generated; nothing here knows whether the
						// script was ever run.
						SystemSetting.setProperty("tomcatUpgrade3","1");
					}
				}
				else
				{
					// Outside tomcat, debug.txt, scanned/rules, cmd and the script file all sit
					// under E_MONITOR_ROOT_PATH. That value is checked with the same pattern as
					// the tomcat root, so a root holding ;, |, & or whitespace is refused before
					// any writer is opened.
					String webAppRoot = AnsibleConfig.E_MONITOR_ROOT_PATH;
					if(webAppRoot.matches(".*[;|&\\s].*")){
						throw new IllegalArgumentException("路径包含非法字符！");
					}

					// E_MONITOR_ROOT_PATH plus /app, then cmd/updateMaster.sh. On Linux
					// File.separator is /, so a root of /opt/em gives
					// /opt/em/app/cmd/updateMaster.sh.
					String filePath = String.format("%s%s%s%s%s", AnsibleConfig.E_MONITOR_ROOT_PATH+"/app", File.separator,
							"cmd", File.separator, "updateMaster.sh");
					shell = new File(filePath);

					// Pasted directly in front of stopMonitor.sh and startMonitor.sh with nothing
					// added between. A value of bin/ yields bin/stopMonitor.sh, while a value of
					// bin yields binstopMonitor.sh.
					String monitorMidPath = PlatformConfigHelper.monitorMidPath;


					// As in the tomcat branches, the writer truncates any earlier script at this
					// path. A root rejected above never gets this far, so the earlier script is
					// left untouched.
					bw = new BufferedWriter(new FileWriter(shell));

					// The script uses the same detached relaunch, signal trap, zip search and
					// 15-second wait as the tomcat scripts. Here debug.txt and cmd sit under
					// E_MONITOR_ROOT_PATH and the rules under app/scanned. It stops through
					// monitorMidPath plus stopMonitor.sh in a background subshell. It starts
					// through startMonitor.sh inside parentheses without &, so it waits for that
					// script to return before renaming the zip to ${name}_1 and setting app/cmd to
					// 755.
					bw.write("#!/bin/bash\n" +
							"timestamp=$(date '+%F %T')\n" +
							"echo \"==== ${timestamp} updateMaster ====\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n" +
							"exec >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt 2>&1\n" +
							"if [ -z \"$EM_DETACHED\" ]; then\n" +
							"  export EM_DETACHED=1\n" +
							"  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
							"  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt 2>&1 &\n" +
							"  sleep 2\n" +
							"  exit 0\n" +
							"fi\n" +
							"# Ignore termination signals so stopMonitor cannot kill this script\n" +
							"trap '' TERM HUP INT QUIT\n" +
							"name=$(find app/updateMaster -name \"*.zip\" -printf '%T@ %p\\n' | sort -nr | head -n 1 | cut -d' ' -f2-)\n" +
							"echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"if [ -z \"${name}\" ]; then\n" +
							"  echo \"[$(date '+%F %T')] [ERROR] no zip package found in app/updateMaster\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n" +
							"  exit 1\n" +
							"fi\n" +
							"echo \"[$(date '+%F %T')] [STEP] stopMonitor start\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"( " + monitorMidPath + "stopMonitor.sh >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt 2>&1 & )\n" +
							"echo \"[$(date '+%F %T')] [STEP] stopMonitor triggered (async)\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"mv " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules " + AnsibleConfig.E_MONITOR_ROOT_PATH
							+ "/app/scanned/rules_back_" + dateTimeStr + "\n"+
							"echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"mkdir " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules\n"+
							"echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"sleep 15s\n"+
							"echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"unzip -o ${name} -d ../\n" +
							"echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"sleep 3s\n"+

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
							"  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
							"  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
							"  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
							"  -name \"commons-compress-1.21.jar\" -o \\\n" +
							"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
							"  -name \"commons-configuration-1.10.jar\" -o \\\n" +
							"  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
							"  -name \"commons-io-2.11.0.jar\" -o \\\n" +
							"  -name \"commons-io-2.19.0.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"commons-io-2.5.jar\" -o \\\n" +
							"  -name \"commons-lang-2.6.jar\" -o \\\n" +
							"  -name \"commons-lang3-3.11.jar\" -o \\\n" +
							"  -name \"commons-lang3-3.9.jar\" -o \\\n" +
							"  -name \"commons-net-3.3.jar\" -o \\\n" +
							"  -name \"commons-net-3.6.jar\" -o \\\n" +
							"  -name \"dom4j-1.6.1.jar\" -o \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
							"  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
							"  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
							"  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
							"  -name \"fileupload-1.2.2..jar\" -o \\\n" +
							"  -name \"guava-25.0-jre.jar\" -o \\\n" +
							"  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
							"  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-core-2.11.0.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
							"  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
							"  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
							"  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
							"  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
							"  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
							"  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
							"  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
							"  -name \"jakarta.el-3.0.3.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
							"  -name \"jedis-2.8.0.jar\" -o \\\n" +
							"  -name \"jjwt-0.9.0.jar\" -o \\\n" +
							"  -name \"jna-5.10.0.jar\" -o \\\n" +
							"  -name \"jna-5.13.0.jar\" -o \\\n" +
							"  -name \"jna-5.5.0.jar\" -o \\\n" +
							"  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
							"  -name \"jose4j-0.9.2.jar\" -o \\\n" +
							"  -name \"jsch-0.1.55.jar\" -o \\\n" +
							"  -name \"jsch-0.1.72.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"json-20230227.jar\" -o \\\n" +
							"  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
							"  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
							"  -name \"log4j-1.2.14.jar\" -o \\\n" +
							"  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
							"  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
							"  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
							"  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
							"  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
							"  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
							"  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
							"  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
							"  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
							"  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
							"  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
							"  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
							"  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
							"  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
							"  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"okhttp-3.10.0.jar\" -o \\\n" +
							"  -name \"okhttp-3.12.13.jar\" -o \\\n" +
							"  -name \"okio-1.14.0.jar\" -o \\\n" +
							"  -name \"okio-1.14.1.jar\" -o \\\n" +
							"  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
							"  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
							"  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
							"  -name \"postgresql-42.5.5.jar\" -o \\\n" +
							"  -name \"postgresql.jar\" -o \\\n" +
							"  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
							"  -name \"sigar-1.6.4.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"sigar-x86-winnt.lib\" -o \\\n" +
							"  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
							"  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
							"  -name \"snakeyaml-1.26.jar\" -o \\\n" +
							"  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
							"  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-aspects-5.3.27.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
							"  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
							"  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-context-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-context-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-context-support-5.3.27.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
							"  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
							"  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
							"  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
							"  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
							"  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
							"  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
							"  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
							"  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
							"  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-web-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-web-5.3.39.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +

							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
							"  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
							"  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
							"  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
							"  -name \"tika-core-2.9.2.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
							"  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
							"  -name \"zip4j-2.10.0.jar\" -o \\\n" +
							"  -name \"zt-zip-1.9.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
							"  -name \"spring-core-5.3.39.jar\" -o \\\n" +
							"  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
							"  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
							"  \\) \\\n" +
							"  -delete \n" +
							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
							"  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
							"  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
							"  -name \"poi-4.1.2.jar\" -o \\\n" +
							"  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
							"  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
							"  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
							"  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
							"  \\) \\\n" +
							"  -delete\n" +
							"find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
							"  \\( \\\n" +
							"  -name \"druid-1.2.6.jar\" -o \\\n" +
							"  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
							"  \\) \\\n" +
							"  -delete \n" +

							"echo \"[$(date '+%F %T')] [STEP] startMonitor start (async)\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"( " + monitorMidPath + "startMonitor.sh  )\n" +
							"echo \"[$(date '+%F %T')] [STEP] rename zip\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"mv ${name} ${name}_1\n"+
							"echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"+
							"chmod 755 -R " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/cmd\n"+
							"echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> "+ AnsibleConfig.E_MONITOR_ROOT_PATH +"/debug.txt\n"
					);

					// The find lines in this script use RuntimeUtil.getWebAppRootPath() plus
					// /WEB-INF/lib, not a path built from E_MONITOR_ROOT_PATH. The listed names
					// are removed from under the root the running web app reports, after the unzip
					// and before startMonitor.sh.
					bw.flush();
					// Unlike the tomcat branches, this branch neither reads nor changes
					// tomcatUpgrade3, so every call writes the same script apart from the
					// rules_back_ suffix.
					bw.close();

					// Same cleanup as the tomcat branches; a missing or unreadable folder has
					// nothing to remove.
					File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH+"/app/updateMaster/");
					// listFiles returns only direct entries, so matching names inside subfolders
					// of app/updateMaster are not removed. The script's find, by contrast,
					// searches that folder at any depth.
					File[] files = file.listFiles();
					for(File file1 : files == null ? new File[0] : files){
						if(file1.getName().startsWith("e-monitor-master")){
							file1.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			// Reached for a rejected root, a missing cmd folder, a write error or a failure while
			// cleaning the folder. Nothing done before the failure is rolled back. A rejected root
			// leaves any older script untouched, while a write error after the writer opened
			// leaves a truncated one. A failure before setProperty leaves tomcatUpgrade3 as it
			// was.
			System.out.println("升级脚本生成失败");
			e.printStackTrace();
		} finally {
			// bw is still null when the failure came before a writer was opened, such as a
			// rejected root. On success the branch has already closed it, and this second close
			// has no effect. An IOException from this close is dropped without output, unlike
			// failures in the try block.
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
