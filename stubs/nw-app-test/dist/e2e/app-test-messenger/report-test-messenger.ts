// Has the server run a report test over MESSAGE_PORT; anything but PASSED fails the test.
export class ReportTestMessenger {
  static async runReportTest(name: string) {
    const status = await nwAgent.runReportTest(name);
    if (status !== 'PASSED') {
      throw new Error('Report test ' + name + ' ended ' + status + '. Error code: 40.');
    }
  }
}
