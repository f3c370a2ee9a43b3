// One step of a test action, as the generated specs write it.
export interface TestData {
  group?: any;
  type?: any;
  option?: any;
  optiondata?: any;
  key?: any;
  value?: any;
  workflowtable?: any;
  workflowvalue?: any;
  disabled?: any;
  appname?: any;
  appsetting?: any;
  miniapp?: any;
  compositeapp?: any;
  stepSequence?: any;
  testAction?: any;
}
